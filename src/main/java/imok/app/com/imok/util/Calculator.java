package imok.app.com.imok.util;

public class Calculator {

    /**
     * Length of the vector (x, y, z), e.g. the intensity of an accelerometer reading.
     */
    public double calculate3dVectorIntensity(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }
}
