package com.alroza.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.alroza.data.Sesion
import com.alroza.data.UsuarioTurno
import com.alroza.logic.Abono
import com.alroza.logic.Tarifa
import com.alroza.printer.DispositivoImpresora
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun dispositivos(estado: MutableState<List<DispositivoImpresora>>) = estado.value

private fun mac(estado: MutableState<String?>) = estado.value

private fun papel80(estado: MutableState<Boolean>) = estado.value

private fun setPapel80(estado: MutableState<Boolean>, valor: Boolean) {
    estado.value = valor
}

private fun bloqueado(estado: MutableState<Boolean>) = estado.value

private fun setBloqueado(estado: MutableState<Boolean>, valor: Boolean) {
    estado.value = valor
}

private fun estado(estado: MutableState<String>) = estado.value

private fun ocupado(estado: MutableState<Boolean>) = estado.value

private fun setOcupado(estado: MutableState<Boolean>, valor: Boolean) {
    estado.value = valor
}

private fun mensaje(estado: MutableState<String>) = estado.value

// Paired devices, thermal printers first.
private suspend fun cargarImpresoras(vm: AppVM): List<DispositivoImpresora> =
    vm.impresora.listarTodosEmparejados().sortedBy {
        // sortedBy is stable, so thermal printers (key 0) come before the rest (key 1) and each
        // group keeps the order the paired list came in.
        if (vm.impresora.esImpresoraTermica(it.nombre)) 0 else 1
    }

private fun solicitarPermisos(launcher: ManagedActivityResultLauncher<Array<String>, *>, vm: AppVM) {
    // Requests every permission the printer layer reports as needed in one prompt; the launcher's
    // own callback receives the result.
    launcher.launch(vm.impresora.permisosRequeridos().toTypedArray())
}

private fun conectarImpresora(
    scope: CoroutineScope,
    mac: MutableState<String?>,
    ocupado: MutableState<Boolean>,
    estado: MutableState<String>,
    vm: AppVM,
    dispositivos: MutableState<List<DispositivoImpresora>>
) {
    // With no printer selected this returns without touching the busy flag or the status text.
    val dir = mac.value ?: return
    // The busy flag and status are set before the coroutine starts, so the screen reflects the
    // attempt at once.
    setOcupado(ocupado, true)
    setEstado(estado, "Conectando…")
    scope.launch {
        try {
            vm.impresora.probarConexion(dir)
            // The device list is refreshed only after a successful connection test; on failure it
            // keeps its previous contents.
            val lista = cargarImpresoras(vm)
            dispositivos.value = lista
            setEstado(estado, "Impresora detectada")
        } catch (_: Exception) {
            setEstado(estado, "No conectó")
        }
        // This runs after both the success path and the catch, so any Exception still clears the
        // busy flag.
        setOcupado(ocupado, false)
    }
}

private fun imprimirPrueba(
    scope: CoroutineScope,
    mac: MutableState<String?>,
    ocupado: MutableState<Boolean>,
    estado: MutableState<String>,
    vm: AppVM,
    dispositivos: MutableState<List<DispositivoImpresora>>,
    primerInicio: MutableState<Boolean>
) {
    // Needs a selected MAC; otherwise nothing is printed and no state changes.
    val dir = mac.value ?: return
    setOcupado(ocupado, true)
    setEstado(estado, "Imprimiendo prueba…")
    scope.launch {
        try {
            vm.imprimirPrueba(dir)
            val lista = cargarImpresoras(vm)
            dispositivos.value = lista
            // The first-start flag is cleared only after a test page prints without an exception.
            primerInicio.value = false
            setEstado(estado, "Prueba impresa")
        } catch (_: Exception) {
            setEstado(estado, "Error de impresión")
        }
        setOcupado(ocupado, false)
    }
}

/**
 * The screen state and the stored setting are written together so they stay in step.
 */
private fun desactivarPapel80(vm: AppVM, papel80: MutableState<Boolean>) {
    setPapel80(papel80, false)
    vm.repo.setPapel80(false)
}

private fun activarPapel80(vm: AppVM, papel80: MutableState<Boolean>) {
    setPapel80(papel80, true)
    vm.repo.setPapel80(true)
}

private fun seleccionarImpresora(
    disp: DispositivoImpresora,
    vm: AppVM,
    mac: MutableState<String?>,
    estado: MutableState<String>
) {
    // The MAC and name are both persisted, alongside the in-memory selection.
    mac.value = disp.mac
    vm.repo.setImpresoraMac(disp.mac)
    vm.repo.setImpresoraNombre(disp.nombre)
    // Clears the status so a message about the previously selected device is not shown for the new
    // one.
    setEstado(estado, "")
}

private fun recargarImpresoras(
    scope: CoroutineScope,
    vm: AppVM,
    dispositivosEmparejados: MutableState<List<DispositivoImpresora>>
) {
    scope.launch {
        dispositivosEmparejados.value = cargarImpresoras(vm)
    }
}

private fun sesion(sesionLocal: State<Sesion>) = sesionLocal.value

private fun datosCampo16(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun datosCampo19(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun datosCampo22(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun datosCampo25(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun datosCampo28(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun datosCampo31(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun datosCampo34(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun tarifas(estado: State<List<Tarifa>>) = estado.value

private fun setTarifaSeleccionada(estado: MutableState<Tarifa?>, valor: Tarifa?) {
    estado.value = valor
}

private fun tarifaCampo72(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun tarifaCampo75(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun tarifaCampo78(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun tarifaCampo81(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun setTarifaCampo84(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun setTarifaCampo87(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun setTarifaCampo90(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun abonados(estado: State<List<Abono>>) = estado.value

private fun setAbonadoCampo106(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun setAbonadoCampo109(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun setAbonadoCampo112(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun abonadoCampo115(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun setAbonadoCampo118(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun setUsuarioTurno(estado: MutableState<UsuarioTurno?>, valor: UsuarioTurno?) {
    estado.value = valor
}

private fun sesionLocal(estado: State<Sesion>) = estado.value

private fun setUsuarioCampo140(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun setUsuarioCampo143(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun setUsuarioCampo146(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun setUsuarioCampo151(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun setCodigoCampo158(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun setCodigoCampo161(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun setDispositivos(estado: MutableState<List<DispositivoImpresora>>, valor: List<DispositivoImpresora>) {
    estado.value = valor
}

/**
 * Takes a non-null value, so this setter can't clear the selection even though the state allows
 * null.
 */
private fun setMac(estado: MutableState<String?>, valor: String) {
    estado.value = valor
}

private fun setEstado(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

private fun setMensaje(estado: MutableState<String>, valor: String) {
    estado.value = valor
}
