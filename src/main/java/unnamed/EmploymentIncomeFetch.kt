/*
 * Adapts employment income parsing to a suspend function type. A null repository gives null;
 * otherwise the parse result is returned.
 */
package unnamed

import uk.co.norviria.pcmtd.data.finalreturn.EmploymentIncomeDS
import uk.co.norviria.pcmtd.data.finalreturn.EmploymentsDataModel

internal class EmploymentIncomeFetch : suspend (DataRepository?) -> kotlin.Result<EmploymentIncomeDS>? {
    override suspend fun invoke(receiver: DataRepository?) =
        receiver?.let { EmploymentsDataModel.parseEmploymentIncome(it) }
}
