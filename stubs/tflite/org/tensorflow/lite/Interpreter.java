/* Stand-in for the TensorFlow Lite runtime, whose native library is built for Android only: on a
 * device the real org.tensorflow.lite packages take its place. It runs one dense layer, not a graph.
 * Its model file, little-endian throughout: the ASCII magic "TFLD"; int32 H, W, C (input [1,H,W,C]),
 * Q and K (outputs [1,Q,4] boxes and [1,Q,K] logits); then, for every output value in order (the
 * boxes row-major, then the logits), its H*W*C float32 weights followed by its float32 bias. Every
 * tensor is FLOAT32 and every output value is bias + weights . input. This machine has neither GPU
 * nor NNAPI, so a delegate fails to apply, as it does on a device that lacks them. */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Interpreter implements AutoCloseable {
    public static class Options {
        private final List<Delegate> delegates = new ArrayList<Delegate>();
        public Options addDelegate(Delegate delegate) { delegates.add(delegate); return this; }
        public Options setNumThreads(int numThreads) { return this; }
    }

    private final Tensor input, boxes, logits;
    private final int inputSize;
    private final float[] params; // per output value: inputSize weights, then the bias

    public Interpreter(ByteBuffer model, Options options) {
        if (!options.delegates.isEmpty()) {
            throw new IllegalArgumentException("Internal error: Failed to apply delegate: "
                + options.delegates.get(0).getClass().getSimpleName() + " is not supported here");
        }
        ByteBuffer b = model.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        b.rewind();
        byte[] magic = new byte[4];
        b.get(magic);
        if (!"TFLD".equals(new String(magic, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("not a dense-layer model");
        }
        int h = b.getInt(), w = b.getInt(), c = b.getInt(), q = b.getInt(), k = b.getInt();
        input = new Tensor(new int[]{1, h, w, c});
        boxes = new Tensor(new int[]{1, q, 4});
        logits = new Tensor(new int[]{1, q, k});
        inputSize = h * w * c;
        params = new float[(q * 4 + q * k) * (inputSize + 1)];
        b.asFloatBuffer().get(params);
    }

    public Tensor getInputTensor(int index) { return input; }
    public Tensor getOutputTensor(int index) { return index == 0 ? boxes : logits; }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer in = (ByteBuffer) inputs[0];
        float[] x = new float[inputSize];
        in.duplicate().order(in.order()).asFloatBuffer().get(x);
        int p = 0;
        for (int slot = 0; slot < 2; slot++) {
            for (float[] row : ((float[][][]) outputs.get(slot))[0]) {
                for (int j = 0; j < row.length; j++, p += inputSize + 1) {
                    float v = params[p + inputSize];
                    for (int i = 0; i < inputSize; i++) v += params[p + i] * x[i];
                    row[j] = v;
                }
            }
        }
    }

    @Override public void close() {}
}
