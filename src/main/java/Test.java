import GarleRio.GarleRio_2;

public class Test {
    public static GarleRio_2 garleRio;

    public static void main(String[] args) {

        garleRio = new GarleRio_2();
        // Runs the GarleRio_2 test entry point on a fresh instance kept in a static field.
        garleRio.onTest();
    }
}
