/*
 * Runs the app interactively: builds a Phone, prints its report and a prompt, then reads UTF-8
 * lines from standard input and hands each command's words to the matching Phone method. The loop
 * ends at end of input, on "quit", or when the phone reports no top screen. Input errors print
 * only their message, while any other throwable goes to the default uncaught exception handler.
 */
package com.garnoro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Runs the app from its launcher under Robolectric and reads a person's commands from standard
 * input, one a line (see README). Started by start.sh through JUnitCore; no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        System.out.print(phone.report() + "> ");
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // The limit of 3 keeps the rest of the line whole in w[2], so "type name hello world"
            // gives {"type", "name", "hello world"}. A blank line gives {""}, which the empty case
            // skips.
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "show": System.out.print(phone.show()); break;
                    // A missing ID throws ArrayIndexOutOfBoundsException, which is caught below. A
                    // missing N means 0, and "tap ok 2" passes 2.
                    case "tap": phone.tap(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0); break;
                    case "item": phone.item(w[1], Integer.parseInt(w[2]), false); break;
                    case "hold": phone.item(w[1], Integer.parseInt(w[2]), true); break;
                    case "type": phone.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "back": phone.back(); break;
                    case "wait": phone.waitSeconds(Double.parseDouble(w[1])); break;
                    case "open": phone.open(); break;
                    case "pick": phone.pick(new File(w[1])); break;
                    case "location": phone.location(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
                    case "shot": phone.shot(new File(w[1])); break;
                    case "quit": return;
                    case "": break;
                    default: System.out.println("commands: show, tap ID [N], item LIST N, hold LIST N, type ID TEXT, back, wait SECONDS, open, pick FILE, location LAT LON, shot FILE.png, quit");
                }
            } catch (IllegalArgumentException | IllegalStateException | ArrayIndexOutOfBoundsException e) {
                // A NumberFormatException is an IllegalArgumentException, so "wait x" also lands
                // here and the loop goes on.
                System.out.println(e.getMessage());
            } catch (Throwable crash) {
                // The app stopped, as on a phone: its own handler gets what it did not catch.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            }
            // This check runs after every line, including unknown commands and crashes, so the
            // session stops once no screen is left on top.
            if (phone.top() == null) {
                System.out.println("the app has closed");
                return;
            }
            System.out.print(phone.report() + "> ");
            System.out.flush();
        }
    }
}
