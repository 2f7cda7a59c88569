import org.junit.Test;
public class SmokeTest {
  @Test public void walk() {
    Phone p = new Phone().trial();
    System.out.println("version " + p.flow.getProperty("MIDlet-Version"));
    p.close();
  }
}
