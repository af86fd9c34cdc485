/*
 * Runs the configuration generator end to end: each test writes a placeholder template into a
 * fresh temporary folder, and run starts ScriptedLauncher in a child JVM working in that folder,
 * passing the dialog answers, then returns everything the child printed. The tests then compare
 * the saved configuration, fs_tcp.ini, the upload batch file and rundll32.log, or look for the
 * error text printed from the closing dialog. Answers are used once each, in the order the dialogs
 * appear, so a list that doesn't match that order leaves a dialog unanswered or answered wrongly.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program in a child JVM, working in a temporary folder, with ScriptedLauncher answering
 * its dialogs, and checks the files it writes and the messages it shows.
 */
class ProtocessorConfigGeneratorTest {
	/**
	 * The download tests create a file at this path under dir; the test expecting "Fieldserver
	 * Utilities Not Installed" does not create it.
	 */
	private static final String RUIPATH = "C:\\Program Files\\Fieldserver Utilities\\bin\\ruinet.exe";
	private static final String IDS = "38400,12,1012,2012,7";

	@TempDir
	Path tempDir;
	private Path dir;
	private Path template;
	private Path saved;

	@BeforeEach
	void writeTemplate() throws Exception {
		// Real path resolves links in the temporary folder's path, so the paths built from dir for
		// the batch-file assertions take the same form as those the child writes.
		dir = tempDir.toRealPath();
		template = dir.resolve("template.csv");
		saved = dir.resolve("saved.csv");
		Files.write(template, ("System_Node_Id = <system_node_id>\n"
				+ "Nodes\n"
				+ "<mstp_node_name>,<mstp_node_id>,BACnet_MSTP,<mstp_baud>\n"
				+ "<ip_node_name>,<ip_node_id>,BACnet_IP\n"
				+ "<modbus_tcp_name>,<modbus_tcp_id>,Modbus/TCP,<modbus_tcp_id>\n").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void newConfigurationWithStaticNetworkIsSavedFromTemplate() throws Exception {
		// Answers in order: menu choice, network mode, address/netmask/gateway, IDs, template
		// file, save file, confirmation, final action.
		run("Create New Configuration", "Static", "10.0.0.5,255.255.255.0,10.0.0.1", IDS,
				template.toString(), saved.toString(), "OK", "Save and Exit");

		assertEquals("System_Node_Id = 12\n"
				+ "Nodes\n"
				+ "Virtual_BCU_1012,1012,BACnet_MSTP,38400\n"
				+ "Virtual_BCU_IP_2012,2012,BACnet_IP\n"
				+ "MBP_Srv_7,7,Modbus/TCP,7\n", read(saved));
		assertFalse(Files.exists(dir.resolve("fs_tcp.ini")));
	}

	@Test
	void mistakesEndInTheirMessageAndWriteNothing() throws Exception {
		// split(",", -1) keeps the empty second value, so the system node field is left blank.
		String out = run("Create New Configuration", "DHCP", "38400,,1012,2012,7");
		assertTrue(out.contains("ProtocessorConfigException: Invalid Configuration Data"), out);
		assertFalse(Files.exists(saved));

		out = run("Create New Configuration", "DHCP", IDS, template.toString(), saved.toString(), "Cancel");
		assertTrue(out.contains("ProtocessorConfigException: Configuration Aborted"), out);
		assertFalse(Files.exists(saved));

		out = run("Use Existing Configuration", "DHCP", template.toString(), "OK");
		assertTrue(out.contains("ProtocessorConfigException: Fieldserver Utilities Not Installed"), out);
		assertFalse(Files.exists(dir.resolve("fs_tcp.ini")));
	}

	@Test
	void newConfigurationWithDhcpIsDownloaded() throws Exception {
		Files.createFile(dir.resolve(RUIPATH));
		run("Create New Configuration", "DHCP", IDS, template.toString(), saved.toString(), "OK",
				"Download To Protocessor");

		String tcp = read(dir.resolve("fs_tcp.ini"));
		assertTrue(tcp.contains("N1_DHCPC = ENABLED\n"), tcp);
		// The N2 settings are fixed values, expected here even though N1 uses DHCP.
		assertTrue(tcp.contains("\nN2_IP = 192.168.2.178\nN2_NETMASK = 255.255.255.0\nN2_GATEWAY = 192.168.2.1\n"
				+ "N2_DHCPC   = DISABLED\nN2_DHCPS = ENABLED\n"), tcp);
		String bat = read(dir.resolve("ProtoConfigUpload.bat"));
		assertTrue(bat.contains("set config_file=\"" + saved + "\"\n"), bat);
		assertTrue(bat.contains("set tcp_config=\"" + dir.resolve("fs_tcp.ini") + "\"\n"), bat);
		assertTrue(read(dir.resolve("rundll32.log")).startsWith(dir.resolve("ProtoConfigUpload.bat") + "\n"));
	}

	@Test
	void existingConfigurationWithStaticNetworkIsDownloaded() throws Exception {
		Files.createFile(dir.resolve(RUIPATH));
		run("Use Existing Configuration", "Static", "192.168.1.50,255.255.0.0,192.168.1.1",
				template.toString(), "OK");

		String tcp = read(dir.resolve("fs_tcp.ini"));
		assertTrue(tcp.contains("N1_IP = 192.168.1.50\nN1_NETMASK = 255.255.0.0\nN1_GATEWAY = 192.168.1.1\n"
				+ "N1_DHCPC = DISABLED\n"), tcp);
		assertTrue(read(dir.resolve("ProtoConfigUpload.bat")).contains("set config_file=\"" + template + "\"\n"));
	}

	/** Runs the program with stubs/ first on PATH and returns what it printed. */
	private String run(String... answers) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "ScriptedLauncher"));
		command.addAll(Arrays.asList(answers));
		Path out = Files.createTempFile("launcher", ".out");
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(out.toFile());
		// Puts stubs, resolved against the test's own working directory, ahead of the inherited
		// PATH.
		builder.environment().put("PATH",
				Paths.get("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process process = builder.start();
		// If the child is still running after 60 seconds, it is killed, but its output is still
		// read so the timeout message shows how far it got.
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		process.destroyForcibly();
		String printed = read(out);
		Files.delete(out);
		assertTrue(ended, "timed out: " + printed);
		return printed;
	}

	private static String read(Path path) throws Exception {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}
}
