/*
 * Classifies an image on the device with ONNX Runtime. A model bundle is a folder holding
 * model.onnx and labels.txt (one label a line, in the model's output order). The image arrives as
 * base64, is decoded, scaled to the size the model's first input asks for and fed as normalised RGB
 * (0..1) in NCHW order; the result is every label with its score, best first.
 */
package io.soldarex.app

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.TensorInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.exp

object ImageClassifier {

    /**
     * Throws IllegalArgumentException when the bundle lacks model.onnx or labels.txt or the base64
     * is no image; a model that does not load throws ONNX Runtime's OrtException.
     */
    fun classify(base64: String, bundlePath: String): List<Pair<String, Float>> {
        val model = File(bundlePath, "model.onnx")
        val labels = File(bundlePath, "labels.txt")
        require(model.isFile && labels.isFile) { "No model bundle at $bundlePath" }
        // Base64.decode throws IllegalArgumentException itself for text that is no base64.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("Not an image")
        val env = OrtEnvironment.getEnvironment()
        val outputs = env.createSession(model.path).use { session ->
            val input = session.inputInfo.values.first()
            // NCHW: [batch, 3, height, width].
            val shape = (input.info as TensorInfo).shape
            val height = shape[2].toInt()
            val width = shape[3].toInt()
            val pixels = IntArray(width * height)
            Bitmap.createScaledBitmap(image, width, height, true)
                .getPixels(pixels, 0, width, 0, 0, width, height)
            val plane = width * height
            val data = FloatBuffer.allocate(3 * plane)
            for (i in pixels.indices) {
                data.put(i, (pixels[i] shr 16 and 0xFF) / 255f)
                data.put(plane + i, (pixels[i] shr 8 and 0xFF) / 255f)
                data.put(2 * plane + i, (pixels[i] and 0xFF) / 255f)
            }
            OnnxTensor.createTensor(env, data, longArrayOf(1, 3, height.toLong(), width.toLong())).use { tensor ->
                session.run(mapOf(input.name to tensor)).use { result ->
                    val buffer = (result[0] as OnnxTensor).floatBuffer
                    FloatArray(buffer.remaining()).also { buffer.get(it) }
                }
            }
        }
        // Outputs that already form a distribution (each in 0..1, summing to 1) are taken as the
        // probabilities; anything else is taken as logits and gets a softmax, which keeps the order.
        val scores = if (outputs.all { it in 0f..1f } && abs(outputs.sum() - 1f) < 1e-3f) outputs else {
            val max = outputs.max()
            val exps = outputs.map { exp(it - max) }
            val total = exps.sum()
            exps.map { it / total }.toFloatArray()
        }
        return labels.readLines().zip(scores.toList()).sortedByDescending { it.second }
    }

    /** The version of the ONNX Runtime the app runs on. */
    fun engineVersion(): String = OrtEnvironment.getEnvironment().version
}
