package com.example.agriflow

import android.bluetooth.BluetoothGatt
import androidx.compose.runtime.Composer

/**
 * Compose function object that forwards its captured values, plus the composer and change flags
 * passed at call time, to manualFlowPanel.
 */
class ManualFlowPanel(
    val  viewModel: FertigationViewModel,
    val  gatt: BluetoothGatt,
    val  onStartManual: () -> Unit,
    val  onValueChange: (Float) -> Unit,
    val  onStopManual: () -> Unit,
    val  changed: Int
) : Function2<Composer, Int, Unit> {
    /**
     * changed is fixed when the object is built; composer and changedFlags come from each call.
     */
    override operator fun invoke(composer: Composer, changedFlags: Int) {
        manualFlowPanel(
            viewModel,
            gatt,
            onStartManual,
            onValueChange,
            onStopManual,
            changed,

            composer,
            changedFlags )
    }
}
