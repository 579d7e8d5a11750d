/*
 * Builds a foreign property quarterly update period from imported spreadsheet rows, and holds it
 * against the HMRC result through PeriodStatus. buildQuarterlyUpdates drops properties that ended
 * on or before the import start. It writes each remaining property's rows for the chosen period
 * column into one ForeignPropertyPeriod. It then validates the period and, when it is
 * consolidated, cuts each property's expenses down to expenseKeys. Any thrown error becomes a
 * failed Result.
 */
package unnamed

import uk.co.norviria.common.log.Log
import unnamed.DataImporter.ImportUtils
import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.ForeignPropertyDetail

class ForeignPropertyQuarterlyUpdates(processData: IEReturnProcessData, dataQuarterlyUpdateRes: Result<ForeignPropertyPeriod>?, hmrcQuarterlyUpdateRes: Result<ForeignPropertyPeriod?>?) :
    PeriodStatus<ForeignPropertyPeriod>( processData, dataQuarterlyUpdateRes, hmrcQuarterlyUpdateRes ) {
    val result: ForeignPropertyPeriod?
        get() = getPrimary()

    companion object {

      fun buildQuarterlyUpdates(
          data: DataRepository,
          foreignProperties: List<ForeignPropertyDetail>,
          businessSummary: BusinessSummary,
          periodIndex: Int,
          importFromDate: String,
          importToDate: String,
          needsFullYearPeriod : Boolean
      ): Result<ForeignPropertyPeriod> {
          val quarterlyUpdate = ForeignPropertyPeriod()

          val qu = StructWriter(quarterlyUpdate.dataStruct)

          return runCatching {
              val importFrom = DateFormatter.toEpochDay(importFromDate)

              // Keeps properties with no end date or one after importFrom: a property counts in each period
              // that starts before its end date, however late it ends. From day 100, an end on day 100 is
              // excluded and later days are kept.
              foreignProperties.filter {
                  val businessEndDate = it.endDate
                  businessEndDate.isNullOrEmpty() || DateFormatter.toEpochDay(businessEndDate) > importFrom
              }.forEach {
                  // Unlike the annual allowances, missing data here throws and fails the whole
                  // build.
                  val importedData = data.resolveData( businessSummary, ReturnSection.QUARTERLY_UPDATES, it.propertyName.trim()
                  ).getOrThrow()
                  // The column index starts at 1 for each property and carries across rows. Once a
                  // row yields a period index, that row and the later rows read that column, while
                  // earlier rows read column 1.
                  var periodIndexToImport = 1
                  importedData.forEach { (label, importedData) ->
                      if ( label.equivalentTo("propertyname")) {
                          // The property id is written only when the name row has a column 1
                          // value, and it reuses that cell's reference and path. The name row
                          // still falls through to the generic write below.
                          val importedValue = importedData.getOrNull(1)
                          if (importedValue != null) {
                              quarterlyUpdate.tryAddDataValue( "propertyid",
                                  StringCell(it.propertyId ?: "", importedValue.cellReference, importedValue.path)
                              )
                          }
                      }

                      val foundIndex = ImportUtils.findPeriodIndex(label, importedData, periodIndex)
                      if (foundIndex != null) {
                          periodIndexToImport = foundIndex
                          // A matched index whose entry is null stops the build.
                          val importPeriod = importedData[foundIndex] ?: throw IllegalArgumentException("No value found for quarter $foundIndex")

                          // The period's from and to dates are rewritten each time a row matches,
                          // so the last matching row wins.
                          val timePeriod = ImportUtils.buildKeyPair( importFromDate, importToDate, needsFullYearPeriod, importPeriod)
                          qu.writeValue( "fromdate", timePeriod.first)
                          qu.writeValue( "todate", timePeriod.second)
                      }

                      val importedValue = importedData.getOrNull(periodIndexToImport)
                      if (importedValue != null) {
                          // Only AddFailure is rethrown. Any other write result is ignored.
                          val addResult = qu.writeValue(label, importedValue)
                          if (addResult is PageResult.AddFailure) {
                              throw addResult.error
                          }
                      }
                  }
              }

              // Validation runs before consolidation, so it checks the expenses as imported.
              val matchError = quarterlyUpdate.getValidationError()
              if (matchError != null) {
                  throw IllegalArgumentException(matchError)
              }

              quarterlyUpdate.foreignProperties.forEach { fpElement ->
                  val totalExpensesSet = ForeignPropertyPeriod.expenseKeys.count { expenseName ->
                      fpElement.expenses?.dataStruct?.getDataValue( expenseName) != null
                  }
                  // A property is consolidated only when the period is consolidated and its
                  // expenses hold a field outside expenseKeys. For example, consolidatedExpenses
                  // plus one other field gives 2 fields against a count of 1, so the expenses are
                  // rebuilt keeping only consolidatedExpenses.
                  if (quarterlyUpdate.isConsolidated && fpElement.expenses?.dataStruct?.msgData?.dataFields?.size ?: 0 > totalExpensesSet) {
                      Log.i { "Consolidating FP Submission data" }
                      // consolidate expenses
                      val newConsolidationExpense = ForeignPropertyElement.Expenses()
                      ForeignPropertyPeriod.expenseKeys.forEach { consolidatedExpenseName ->
                          fpElement.expenses?.getDataValue( consolidatedExpenseName)?.let { newConsolidationExpense.tryAddDataValue( consolidatedExpenseName, it ) }
                      }
                      fpElement.dataStruct.replaceDataStruct( "expenses", newConsolidationExpense.dataStruct)
                  }
              }
              quarterlyUpdate
          }
      }

    }
}
