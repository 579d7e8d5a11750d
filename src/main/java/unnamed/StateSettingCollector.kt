package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class StateSettingCollector(state: MutableState<AppMessage?>) : FlowCollector<AppMessage?> {
   private val state: MutableState<AppMessage?>

   init {
      this.state = state;
   }

   private suspend fun emitState(value: AppMessage?): Unit {
      // Null values are forwarded as well, so a null emission clears the state instead of
      // being skipped.
      this.state.value = value
   }

   public override suspend fun emit(value: AppMessage?): Unit {
      this.emitState(value)
   }
}
