/*
 * Waits up to a minute for any device to be listed, starts one transfer on the first device, then
 * waits up to another minute for the listener to report a page file or a failure. The listener may
 * be called on another thread, so a blocking queue carries its single result back to main. The
 * exit status is 0 only when a File arrives.
 */
import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;
import eu.almevik.morena.TransferDoneListener;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Scans one page with the first scanner found and prints the file the page went to.
 */
public class ScanExample {

    public static void main(String[] args) throws Exception {
        // keep the page once the program ends; the default deletes it on exit
        Configuration.setDeletePolicy(Configuration.DELETE_POLICY.LEAVE);
        Manager manager = Manager.getInstance();
        // 60000 ms gives a 60-second limit for discovery.
        long deadline = System.currentTimeMillis() + 60000;
        while (manager.listDevices().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // Checked again because the loop also ends when the deadline passes with nothing listed.
        if (manager.listDevices().isEmpty()) {
            System.err.println("No scanner found");
            manager.close();
            System.exit(1);
        }
        Device scanner = manager.listDevices().get(0);
        // Holds a File on success or a String on failure, so the instanceof test at the end tells
        // the two apart.
        final BlockingQueue<Object> result = new LinkedBlockingQueue<Object>();
        scanner.startTransfer(new TransferDoneListener() {
            public void transferDone(File file) {
                result.add(file);
            }

            public void transferFailed(int errorCode, String message) {
                result.add("failed: " + message);
            }
        });
        // Returns null if neither callback arrives within 60 seconds; that prints as "null" and
        // exits with 1.
        Object page = result.poll(60, TimeUnit.SECONDS);
        System.out.println(scanner + ": " + page);
        manager.close();
        System.exit(page instanceof File ? 0 : 1);
    }
}
