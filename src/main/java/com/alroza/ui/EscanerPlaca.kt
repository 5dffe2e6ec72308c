/*
 * Shows a full-screen camera dialog that reads a licence plate automatically, after asking for
 * camera permission if needed. CameraX sends frames to an analyzer on a single-thread executor,
 * where ML Kit text recognition turns them into text lines. DetectorPlaca.detectar turns those
 * lines into a live reading for the footer, and the Estabilizador decides when a reading is stable
 * enough to take on its own. The AtomicBoolean entregado is the one gate shared by automatic
 * delivery, the manual button, the close button and disposal. Once it is set, analysis drops
 * frames and onPlaca cannot fire again.
 */
package com.alroza.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashlightOff
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.alroza.logic.DetectorPlaca
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lector AUTOMÁTICO de placa por cámara: ML Kit sobre los cuadros
 * (`CameraX`), detectándola con [DetectorPlaca]. Toma el valor solo
 * cuando [DetectorPlaca.Estabilizador] lo confirma, vibra, y entrega.
 * El resultado se puede corregir después.
 */
@Composable
fun EscanerPlaca(
    onCerrar: () -> Unit,
    onPlaca: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // Starts from the current grant state, so an already granted permission skips the request and
    // the camera shows on the first composition.
    var permiso by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
        )
    }
    // A denial closes the dialog through onCerrar; a grant flips permiso, which composes
    // CamaraLectora.
    val pedir = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido ->
        permiso = concedido
        if (!concedido) onCerrar()
    }
    // Keyed on Unit, so the request is launched once when the dialog enters composition, and only
    // if permission is missing.
    LaunchedEffect(Unit) {
        if (!permiso) pedir.launch(Manifest.permission.CAMERA)
    }

    // The platform width is off so the black Box fills the screen, and decorFitsSystemWindows is
    // off so content draws behind the system bars, which is why the toolbar below uses
    // systemBarsPadding.
    Dialog(
        onDismissRequest = onCerrar,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            // Leaving this branch removes CamaraLectora, which runs its onDispose teardown.
            if (permiso) {
                CamaraLectora(onPlaca = onPlaca)
            } else {
                Text(
                    "Se necesita permiso de cámara",
                    color = Color.White,
                    modifier = Modifier.align(Alignment.Center)
                )
            }
        }
    }
}

@Composable
private fun CamaraLectora(onPlaca: (String) -> Unit) {
    val ctx = LocalContext.current
    // The camera is bound to this lifecycle, so CameraX stops it when the host stops.
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    // Only non-null readings are written here, so a frame with no plate keeps the last plate on
    // screen instead of clearing it.
    var placaLeida: String? by remember { mutableStateOf<String?>(null) }
    var linterna by remember { mutableStateOf(false) }
    // Held as state so that assigning the bound camera re-runs the torch effect keyed on it.
    val camaraRef = remember { mutableStateOf<Camera?>(null) }
    // Candado para entregar el resultado UNA sola vez al padre.
    val entregado = remember { AtomicBoolean(false) }
    // Remembered so that frame analysis stays on one thread across recompositions; it is shut down
    // in onDispose.
    val analizadorExecutor = remember { Executors.newSingleThreadExecutor() }
    val recognizer = remember {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }
    // Remembered so its history survives recomposition; it is fed every frame's result, including
    // null.
    val estabilizador = remember { DetectorPlaca.Estabilizador(3, 6) }

    // Teardown order matters: entregado is set first so that in-flight recognition results are
    // dropped and new frames close at once. Only then are the camera unbound, the recognizer
    // closed and the executor shut down. runCatching keeps a failing provider lookup from skipping
    // the rest.
    DisposableEffect(Unit) {
        onDispose {
            entregado.set(true)
            runCatching {
                ProcessCameraProvider.getInstance(ctx).get().unbindAll()
            }
            recognizer.close()
            analizadorExecutor.shutdown()
        }
    }

    // torch como EFECTO de estado del diálogo.
    LaunchedEffect(linterna, camaraRef.value) {
        // Before binding, the camera is null and this does nothing. Once binding assigns
        // camaraRef, the effect runs again and applies the current torch choice.
        camaraRef.value?.cameraControl?.enableTorch(linterna)
    }

    Box(Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                val previewView = PreviewView(context).apply {
                    // FILL_CENTER crops the preview to fill the screen, so the overlay frame is
                    // placed relative to the view, not to the analysed image.
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                }
                val futuro = ProcessCameraProvider.getInstance(context)
                futuro.addListener({
                    // The listener runs only after the future completes, so get() returns without
                    // blocking the main thread.
                    val provider = futuro.get()
                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }
                    // Resolución 1280×720 con backpressure = KEEP_ONLY_LATEST:
                    // solo se analiza el cuadro más reciente y el siguiente
                    // entra cuando ML Kit cerró el anterior.
                    val analisis = ImageAnalysis.Builder()
                        .setResolutionSelector(
                            androidx.camera.core.resolutionselector.ResolutionSelector
                                .Builder()
                                .setResolutionStrategy(
                                    androidx.camera.core.resolutionselector.ResolutionStrategy(
                                        android.util.Size(1280, 720),
                                        androidx.camera.core.resolutionselector.ResolutionStrategy
                                            .FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                                    )
                                )
                                .build()
                        )
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    // Runs once per frame. The proxy must be closed on every path, or no further
                    // frames arrive; analizar handles that.
                    analisis.setAnalyzer(analizadorExecutor) { proxy ->
                        analizar(proxy, recognizer, entregado) { lineas ->
                            // Lectura en bruto del detector (o null): se
                            // muestra en vivo; el ESTABILIZADOR sigue
                            // protegiendo la TOMA automática.
                            val placa = DetectorPlaca
                                .detectar(lineas)?.placa
                            // placaLeida is Compose state, so it is written on the main thread.
                            ContextCompat.getMainExecutor(ctx).execute {
                                if (placa != null) placaLeida = placa
                            }
                            // A null reading is passed too, so a missed frame counts in the
                            // stabiliser's decision.
                            val estable = estabilizador.agregar(placa)
                            // Goes through the same gate as the button, so automatic and manual
                            // delivery cannot both reach onPlaca.
                            if (estable != null) entregar(entregado, ctx, onPlaca, estable)
                        }
                    }
                    try {
                        // Clears earlier use cases first, so re-running the factory does not stack
                        // a second preview and analysis.
                        provider.unbindAll()
                        // If binding throws, the error is swallowed: camaraRef stays null, the
                        // torch toggle does nothing and no frames are analysed.
                        camaraRef.value = provider.bindToLifecycle(
                            lifecycleOwner,
                            CameraSelector.DEFAULT_BACK_CAMERA,
                            preview,
                            analisis,
                        )
                    } catch (_: Throwable) {
                        // Si la cámara no se puede vincular, se ignora.
                    }
                }, ContextCompat.getMainExecutor(context))
                previewView
            },
        )

        // ── Recuadro de referencia: sombra arriba y abajo y borde
        //    ámbar redondeado. ────────────────────────────────────
        androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
            // The frame is 86% of the width with a 0.42 aspect, centred horizontally at 36% of the
            // height. For example, on 1080×2400: width 928.8, height about 390.1, left 75.6, top
            // 864 − 195.05 ≈ 669.
            val anchoC = size.width * 0.86f
            val altoC = anchoC * 0.42f
            val origenC = androidx.compose.ui.geometry.Offset(
                (size.width - anchoC) / 2f,
                size.height * 0.36f - altoC / 2f,
            )
            // Sombra arriba y abajo del recuadro.
            drawRect(
                color = Color.Black.copy(alpha = 0.45f),
                topLeft = androidx.compose.ui.geometry.Offset.Zero,
                size = androidx.compose.ui.geometry.Size(size.width, origenC.y),
            )
            // The lower shade runs from the frame's bottom edge to the bottom of the view; the
            // sides of the frame stay unshaded.
            drawRect(
                color = Color.Black.copy(alpha = 0.45f),
                topLeft = androidx.compose.ui.geometry.Offset(0f, origenC.y + altoC),
                size = androidx.compose.ui.geometry.Size(
                    size.width, size.height - (origenC.y + altoC)
                ),
            )
            // Borde ámbar del recuadro.
            drawRoundRect(
                color = Ambar,
                topLeft = origenC,
                size = androidx.compose.ui.geometry.Size(anchoC, altoC),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(24f),
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = 6f),
            )

        }

        // ── Barra superior: cerrar + título + linterna ───────────
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(16.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Closing sets the gate, so no later frame delivers, and calls onPlaca with an
                // empty string directly, without vibration and without going through entregar.
                IconButton(onClick = {
                    entregado.set(true)
                    onPlaca("")
                }) {
                    Icon(Icons.Default.Close, "Cerrar", tint = Color.White)
                }
                Text(
                    "Apunte a la placa",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    modifier = Modifier.weight(1f),
                )
                // Only flips the state; the LaunchedEffect keyed on linterna switches the torch.
                IconButton(onClick = { linterna = !linterna }) {
                    Icon(
                        if (linterna) {
                            Icons.Default.FlashlightOn
                        } else {
                            Icons.Default.FlashlightOff
                        },
                        "Linterna",
                        tint = Color.White,
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            // ── Pie: lectura en vivo + botón para usarla ─────────
            val detectada = placaLeida
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(
                        Color.Black.copy(alpha = 0.6f),
                        RoundedCornerShape(16.dp),
                    )
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    if (detectada == null) "Buscando placa…" else "Leyendo:",
                    color = Color.White.copy(alpha = 0.8f),
                )
                // The large reading and the use button appear only once some frame has produced a
                // plate.
                if (detectada != null) {
                    Text(
                        detectada,
                        color = Color.White,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = FontFamily.Monospace,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Manual delivery of the reading on screen, which may not yet be stable; the
                    // shared gate still makes it one-shot.
                    Button(
                        onClick = { entregar(entregado, ctx, onPlaca, detectada) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            "Usar $detectada",
                            fontSize = 18.sp
                        )
                    }
                }
                Text(
                    "Se toma sola cuando la lectura es estable. " +
                            "Siempre puede corregirla después.",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

/** Entrega el resultado una sola vez, con vibración de confirmación. */
private fun entregar(
    entregado: AtomicBoolean,
    ctx: Context,
    onPlaca: (String) -> Unit,
    placa: String,
) {
    // compareAndSet lets exactly one caller through. Every later call, from any thread, returns
    // without vibrating or calling onPlaca.
    if (!entregado.compareAndSet(false, true)) return
    vibrar(ctx)
    // Posted to the main executor, so onPlaca always runs on the UI thread whichever thread won
    // the gate.
    ContextCompat.getMainExecutor(ctx).execute { onPlaca(placa) }
}

/**
 * Required to read proxy.image.
 */
@OptIn(ExperimentalGetImage::class)
private fun analizar(
    proxy: ImageProxy,
    recognizer: com.google.mlkit.vision.text.TextRecognizer,
    entregado: AtomicBoolean,
    alLeer: (List<String>) -> Unit,
) {
    val media = proxy.image
    // Frames with no image, or arriving after delivery, are closed at once so CameraX can hand
    // over the next one.
    if (media == null || entregado.get()) {
        proxy.close()
        return
    }
    // The rotation is passed so ML Kit reads text upright regardless of device orientation.
    val entrada = InputImage.fromMediaImage(
        media,
        proxy.imageInfo.rotationDegrees,
    )
    // The proxy is closed in the complete listener, after success or failure. The image therefore
    // stays valid for the whole recognition, and the next frame waits until it ends. A failure
    // never calls alLeer.
    recognizer.process(entrada)
        .addOnSuccessListener { texto ->
            if (!entregado.get()) {
                // The gate is checked again because delivery may have happened while recognition
                // ran. Lines are flattened block by block in ML Kit's order.
                alLeer(texto.textBlocks.flatMap { b -> b.lines.map { it.text } })
            }
        }
        .addOnCompleteListener { proxy.close() }
}

internal fun vibrar(ctx: Context) {
    // From API 31 the vibrator comes from VibratorManager; earlier levels use the deprecated
    // VIBRATOR_SERVICE. Either lookup can yield null, which skips vibration.
    @Suppress("DEPRECATION")
    val vibrador: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                as? VibratorManager)?.defaultVibrator
    } else {
        ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    // Any exception from vibrate is swallowed, so a vibration failure never stops the onPlaca call
    // that follows it in entregar.
    runCatching {
        // A single 80 ms pulse at the device's default amplitude.
        vibrador?.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
