package com.sysato.dosingpump.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the pump stand-in on 127.0.0.1:8899, the launcher activity through its
 * MAIN/LAUNCHER intent, the main looper run for -Dstart.ms (default 8000) real milliseconds, then the
 * steps of -Dsteps, separated by ';':
 *   wait MS | click ID | item ID POSITION | child ID POSITION | text ID VALUE | back | show [NAME]
 *   | tap TAG | wheel TAG INDEX | start ACTIVITY (by its intent) | menu ID | key NAME (e.g. BACK) | span ID N (n-th link) | locale QUALIFIERS (e.g. zh)
 * ("show" prints the screen's texts and saves target/screens/NAME.png). The last screen is always shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host.pump();
		Host host = new Host();
		host.launch();
		host.run(Long.getLong("start.ms", 8000));
		int shown = 0;
		for (String step : System.getProperty("steps", "").split(";")) {
			String[] w = step.trim().split(" ", 3);
			switch (w[0]) {
				case "wait": host.run(Long.parseLong(w[1])); break;
				case "click": host.click(w[1]); break;
				case "item": host.item(w[1], Integer.parseInt(w[2])); break;
				case "child": host.child(w[1], Integer.parseInt(w[2])); break;
				case "text": host.text(w[1], w.length > 2 ? w[2] : ""); break;
				case "tap": host.tap(w[1]); break;
				case "wheel": host.wheel(w[1], Integer.parseInt(w[2])); break;
				case "back": host.back(); break;
				case "start": host.start(w[1]); break;
				case "menu": host.menu(w[1]); break;
				case "key": host.key(w[1]); break;
				case "span": host.span(w[1], Integer.parseInt(w[2])); break;
				case "locale": RuntimeEnvironment.setQualifiers(w[1]); break;
				case "show": show(host, w.length > 1 ? w[1] : "screen" + ++shown); break;
				case "": break;
				default: throw new IllegalArgumentException("unknown step: " + step);
			}
		}
		show(host, "last");
	}

	private static void show(Host host, String name) throws Exception {
		System.out.print(host.screen());
		System.out.println("(picture: " + host.png(name) + ")");
	}
}
