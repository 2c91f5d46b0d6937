package pt.ib.ibdocs

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/* Ao sair da composição remove o observador do ciclo de vida e pára a monitorização em primeiro plano. */
private class LifecycleObserverDisposable(private val lifecycle: Lifecycle?, private val observer: LifecycleEventObserver, private val model: MainViewModel) : DisposableEffectResult { override fun dispose() { lifecycle?.removeObserver(observer); model.stopForegroundMonitoring() } }
