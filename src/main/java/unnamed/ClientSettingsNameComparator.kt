/*
 * Orders ClientSettings by their name using compareValues, so sorting follows the names' natural
 * order.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ClientSettings

public class ClientSettingsNameComparator : Comparator<ClientSettings> {
   public override fun compare(a: ClientSettings, b: ClientSettings): Int {
      return compareValues(a.name, b.name)
   }
}
