/**
 * Debuggee for the server tests: main prints total=17 (9 plus 8), calls twice with 4 and then with
 * 0 to 4, and throws one caught exception.
 */
public class Sample {
  static int counter = 0;
  int value = 7;
  int[] items = {1, 2, 3};

  int twice(int x) {
    return x * 2;
  }

  static int square(int x) {
    return x * x;
  }

  void loop() {
    for (int i = 0; i < 5; i++) {
      counter += twice(i);
    }
  }

  public static void main(String[] args) throws Exception {
    Sample sample = new Sample();
    String name = "demo";
    int total = square(3) + sample.twice(4);
    sample.loop();
    System.out.println("total=" + total + " " + name);
    System.err.println("done");
    try {
      throw new IllegalStateException("boom");
    } catch (IllegalStateException e) {
      System.out.println("caught");
    }
    // Any argument keeps it sleeping here, alive for pause and terminate.
    while (args.length > 0) {
      Thread.sleep(50);
    }
  }
}
