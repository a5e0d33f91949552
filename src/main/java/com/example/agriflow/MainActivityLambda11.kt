package com.example.agriflow

import android.bluetooth.BluetoothGatt
import androidx.compose.runtime.Composer
import kotlin.Function2

/**
 * Compose function object that forwards its captured values, plus the composer and change flags
 * passed at call time, to mainActivityLambda11.
 */
class MainActivityLambda11(
    val  viewModel: FertigationViewModel,
    val  gatt: BluetoothGatt,
    val  onFirstAction: () -> Unit,
    val  onValueChange: (Float) -> Unit,
    val  onSecondAction: () -> Unit,
    val  changed: Int
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changedFlags: Int) {
        mainActivityLambda11(
            viewModel,
            gatt,
            onFirstAction,
            onValueChange,
            onSecondAction,
            changed,

            composer,
            changedFlags )
    }
}
