/* Stand-in for TensorFlow Lite's Tensor (see Interpreter): shape and type of a FLOAT32 tensor. */
package org.tensorflow.lite;

public final class Tensor {
    public static final class QuantizationParams {
        private final float scale;
        private final int zeroPoint;
        public QuantizationParams(float scale, int zeroPoint) { this.scale = scale; this.zeroPoint = zeroPoint; }
        public float getScale() { return scale; }
        public int getZeroPoint() { return zeroPoint; }
    }

    private final int[] shape;
    Tensor(int[] shape) { this.shape = shape; }

    public int[] shape() { return shape.clone(); }
    public DataType dataType() { return DataType.FLOAT32; }
    // A float tensor is not quantized: scale 0, zero point 0.
    public QuantizationParams quantizationParams() { return new QuantizationParams(0f, 0); }
}
