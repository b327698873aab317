/** An example application for the VM: two threads each sum a range, then main prints what they did. */
public class Hello extends Thread {

    /**
     * The upper end of the range 1..last that run() adds up; a value below 1 leaves sum at 0.
     */
    private final int last;
    /**
     * Only this thread's run() writes it, and main reads it only after join() has returned.
     */
    private int sum;

    Hello(int last) {
        this.last = last;
    }

    public void run() {
        for (int i = 1; i <= last; i++) {
            sum += i;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        Hello a = new Hello(10);
        Hello b = new Hello(100);
        a.start();
        b.start();
        // Both joins finish before the prints, so each sum is complete: 55 for a and 5050 for b.
        a.join();
        b.join();
        System.out.println(a + " summed 1.." + a.last + " to " + a.sum);
        System.out.println(b + " summed 1.." + b.last + " to " + b.sum);
    }
}
