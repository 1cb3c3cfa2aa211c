/*
 * Benchmarks DbWrapper. It writes a throwaway config that points the cache directory at the
 * cache.dir system property and stores 100000 string keys, each with a timestamp. It then runs a
 * remover and an expiry scan at the same time. The printed rate divides the key count by the
 * seconds from just before the first write to after all threads finish.
 */
package com.torvator.smpp.gate.test.trash;

import com.torvator.smpp.gate.db.DbWrapper;
import com.torvator.smpp.gate.util.conf.XmlConfig;
import com.torvator.smpp.gate.util.conf.impl.XmlConfigImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DbWrapperTest {

	private static String DB_NAME = "test.db";
	private static int times = 100000;
	public static void main(String... args) throws FileNotFoundException, IOException, InterruptedException {
		File f = new File("config-test.xml");
		FileOutputStream fos = new FileOutputStream(f);
		fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
		// Without -Dcache.dir set, the cache directory is e:/temp.
		fos.write(("<config><cache>\n<dir>" + System.getProperty("cache.dir", "e:/temp") + "</dir>\n</cache></config>").getBytes("UTF-8"));
		fos.flush();
		fos.close();
		final List<Object> list = new ArrayList<Object>(times);
		for (int i = 0; i < times; i++) {
			list.add(String.valueOf(i));
		}
		
		XmlConfig config = new XmlConfigImpl(f.getAbsolutePath());
		final DbWrapper dbWrapper = new DbWrapper(config);
		int size = dbWrapper.createDatabase(DB_NAME);
		System.out.println("init size=" + size);
		final long start = System.currentTimeMillis();
		Thread writer = new Thread() {
			public void run() {
				for (int i = 0; i < times; i++) {
					dbWrapper.putEntry(DB_NAME, list.get(i), new SerializableDate(new Date()));
				}
			};
		};
		writer.start();
		// The writer is joined here, so every entry exists before removal and scanning begin, and
		// the later joins on it return at once.
		writer.join();
		final AtomicBoolean removeBoolean = new AtomicBoolean(true);
		Thread remover = new Thread() {
			public void run() {
				for (int i = 0; i < times; i++) {
					if (!removeBoolean.get()) {
						return;
					}
					dbWrapper.removeEntry(DB_NAME, list.get(i));
				}
			};
		};
		Thread cleaner = new Thread() {
			public void run() {
				int size = 0;
				// The scan repeats until an iteration reports size 0. Entries younger than three
				// seconds keep the loop going, and an interrupted scan leaves size at 0, which
				// ends the loop.
				do {
					size = 0;
					try {
						size = dbWrapper.iterate(DB_NAME, new DbWrapper.IterationHandler() {
							
							@Override
							public Object nextValue(Object o, AtomicBoolean replace) {
								SerializableDate date = (SerializableDate) o;
								// An entry stamped more than 3000 ms ago gets null back and is
								// printed as deleted. Newer entries are returned unchanged.
								if (date.getDate().getTime() < System.currentTimeMillis() - 3000) {
									System.out.println("item deleted");
									return null;
								}
								System.out.println("item skipped");
								return o;
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					System.out.println("size=" + size);
				} while (size != 0);
			};
		};
		cleaner.start();
		writer.join(10000);
		remover.start();
		cleaner.join();
		remover.join();
		writer.join();
		long stop = System.currentTimeMillis();
		// For example, 100000 keys over 25000 ms give 100000 / 25.0 = 4000 per second. A run
		// shorter than one millisecond divides by zero and prints Infinity.
		System.out.println("Rate = " + (times / ((stop - start) / 1000.)));

		dbWrapper.close();
		
	}
}
