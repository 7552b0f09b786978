/**
 * Example application for the README. It prints Greeter's message every two seconds; edit the
 * body of Greeter.message, compile this file into java/working/config and reload Greeter.
 */
public class Main {
    public static void main(String[] args) throws InterruptedException {
        // The one Greeter lives for the whole run, so a reload must change this instance's body.
        Greeter greeter = new Greeter();
        while (true) {
            System.out.println(greeter.message());
            Thread.sleep(2000);
        }
    }
}

class Greeter {
    String message() {
        return "Hello from the first Greeter";
    }
}
