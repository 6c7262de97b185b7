package at.ac.tuwien.vitalab.middleware;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

/**
 * Points the middleware of this test JVM at a configuration file in the working directory (under
 * target/), so that host.uuid and repository/ stay out of the checkout.
 */
public class TestSupport {

	/**
	 * The classpath of this JVM, which is passed to javac and to every child JVM.
	 */
	public static final String CLASSPATH = System.getProperty("java.class.path");

	/**
	 * Writes the settings (lines such as "soap.port=18080") after net.ip=0.0.0.0 to FILE and
	 * makes it the middleware's configuration.
	 */
	public static File configure(String file, String... settings) throws IOException {
		File conf = writeConfiguration(file, settings);
		Middleware.setConfigurationFileName(conf.getPath());
		return conf;
	}

	/** Writes the settings after net.ip=0.0.0.0 to FILE. */
	public static File writeConfiguration(String file, String... settings) throws IOException {
		// Absolute, so the path stays valid for a child process that runs in another working
		// directory.
		File conf = new File(file).getAbsoluteFile();
		conf.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(conf);
		writer.write("net.ip=0.0.0.0\n");
		for (String setting : settings)
			writer.write(setting + "\n");
		writer.close();
		return conf;
	}

	/** Starts a java program in this test's classpath and working directory. */
	public static Process startJava(String... mainAndArgs) throws IOException {
		return startJava(new File("."), mainAndArgs);
	}

	/** Starts a java program in this test's classpath and the given working directory. */
	public static Process startJava(File directory, String... mainAndArgs) throws IOException {
		String[] command = new String[mainAndArgs.length + 3];
		// Uses the same Java installation as the running tests.
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = CLASSPATH;
		System.arraycopy(mainAndArgs, 0, command, 3, mainAndArgs.length);
		// stderr is merged into stdout, and both are appended to output.log, so output from
		// earlier runs stays in the file.
		return new ProcessBuilder(command).directory(directory).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(directory, "output.log"))).start();
	}

	/** How often the text stands in output.log of the directory. */
	public static int countInLog(File directory, String text) throws IOException {
		File log = new File(directory, "output.log");
		// A limit of -1 keeps trailing empty pieces, so pieces minus one is the count: "ab" split
		// on "b" gives ["a", ""], which is 1. Pattern.quote makes the text literal. A missing log
		// counts as 0.
		return log.exists() ? new String(Files.readAllBytes(log.toPath())).split(Pattern.quote(text), -1).length - 1 : 0;
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory. For a file,
	 * or a missing path, listFiles gives null.
	 */
	public static void removeRecursively(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			removeRecursively(children[i]);
		file.delete();
	}

	/**
	 * Copies the shipped context model to conf/ of the working directory and removes the profile
	 * that an earlier test wrote there.
	 */
	public static void useContextModel() throws IOException {
		new File("conf").mkdirs();
		// Read from the basedir property, or otherwise two levels above the working directory.
		Files.copy(new File(System.getProperty("basedir", "../.."), "conf/contextmodel.ecs").toPath(),
			new File("conf/contextmodel.ecs").toPath(), StandardCopyOption.REPLACE_EXISTING);
		new File("conf/profile.ini").delete();
	}
}
