/*
 * Drives the whole configurator: builds a ProtocessorConfig, which runs the dialogs, fills the
 * template for a new configuration, then optionally uploads. The upload writes fs_tcp.ini and a
 * batch file in the working directory that runs the upload tool twice, once for the configuration
 * file and once for the TCP file. It then launches that batch file through the Windows shell and
 * waits for the launched process. Any ProtocessorConfigException ends in a message dialog, and the
 * program exits with status 0 in every case.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JOptionPane;

public class ProtocessorConfigGenerator {
/**
 * Used only for the existence check; the batch file writes its own command path.
 */
private static final String RUIPATH = "C:\\Program Files\\Fieldserver Utilities\\bin\\ruinet.exe";
private static final String RUIBAT = "ProtoConfigUpload.bat";

private static void writeBatchFile(File ruiBatFile, String configFilePath, String tcpConfigPath) throws ProtocessorConfigException {
	FileWriter output = null;
	
	try {
		// Each run overwrites the batch file; the script deletes fs_tcp.ini and itself after its
		// final pause.
		output = new FileWriter(ruiBatFile);
		output.write("@echo OFF\n");
		output.write("set rui_cmd=\"C:\\Program Files\\FieldServer Utilities\\bin\\ruinet.exe\"\n");
		// The set values include the quotes, so %config_file% expands to a quoted path and paths
		// with spaces survive.
		output.write("set config_file=\"" + configFilePath + "\"\n");
		output.write("set tcp_config=\"" + tcpConfigPath + "\"\n");
		output.write("\necho \"Starting Ruinet\"\n");
		output.write("%rui_cmd% -l%config_file% -u0 -o -fconfig.csv -n3\n");
		// A non-zero ERRORLEVEL jumps to Label_exit, so a failed configuration upload skips the
		// TCP upload while the cleanup lines still run.
		output.write("IF %ERRORLEVEL% NEQ 0 (\n");
		output.write("echo \"Error uploading configuration\"\n");
		output.write("GOTO Label_exit\n");
		output.write(")\n");
		output.write("pause\n");
		output.write("\necho \"Starting Ruinet\"\n");	
		output.write("%rui_cmd% -l%tcp_config% -u0 -o -ffs_tcp.ini -n3\n");		
		output.write("IF %ERRORLEVEL% NEQ 0 (\n");
		output.write("echo \"Error uploading TCP configuration\"\n");
		output.write("GOTO Label_exit\n");
		output.write(")\n");
		output.write("\necho \"Success!\"\n");		
		output.write("\n:Label_exit\n");
		output.write("pause\n");
		output.write("del %tcp_config%\n");
		output.write("del \"" + ruiBatFile.getAbsolutePath() + "\"\n");
	} catch (IOException e) {
		// Only the message of the IOException is kept, not the exception itself.
		throw new ProtocessorConfigException("Error writing batch file " + e.getMessage());
	} finally {
		if(output != null) {
			try {
				output.close();
			} catch (IOException e) {
				throw new ProtocessorConfigException("Error writing batch file " + e.getMessage());
			}
		}
	}
}

/**
 * Main
 * 
 * @param args
 */
public static void main(String args[]) {
	File ruinet = new File(RUIPATH);
	File ruiBatFile = new File(RUIBAT);
	// Set when the user saves without uploading.
	boolean finished = false;
	Object[] options = { "Download To Protocessor",
			"Save and Exit" };
	String [] rui_cmd_config = null;
	
	try {
		ProtocessorConfig pc = new ProtocessorConfig();
		
		// An existing configuration skips template filling and goes straight to the upload.
		if (pc.getIsNewConfig() == true) {
			int retval;
			pc.parseTemplate();
			
			retval = JOptionPane.showOptionDialog(null,  
					"Configuration complete...", 
					"Protocessor Configuration",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE,
					null,
					options,
					"OK");
			// Index 0 is "Download To Protocessor"; "Save and Exit" (1) or closing the dialog (-1)
			// sets finished and skips the upload.
			if(retval != 0) {
				finished = true;
			}
		}
		
		// The tool must exist before fs_tcp.ini or the batch file are written.
		if (finished == false) {
			// See if Ruinet has been installed
			if (ruinet.exists() == false) {
				throw new ProtocessorConfigException(
						"Fieldserver Utilities Not Installed");
			}
		
			// Generate TCP configuration
			pc.writeTCPConfig();
			
			// Download configuration
			String tcpConfigPath = pc.getTCPConfigPath();
			String configFilePath = pc.getConfigFilePath();
			rui_cmd_config = new String[3];
			
			// Command to run the batch file through the Windows shell
			rui_cmd_config[0] = "rundll32";
			rui_cmd_config[1] = "SHELL32.DLL,ShellExec_RunDLL";
			// Quoted so a working directory containing spaces stays one argument.
			rui_cmd_config[2] = "\"" + ruiBatFile.getAbsolutePath() + "\"";
						
			try {
				writeBatchFile(ruiBatFile, configFilePath, tcpConfigPath);
				Process proc = Runtime.getRuntime().exec(rui_cmd_config);
				// Blocks until the rundll32 process ends.
				proc.waitFor();
			} catch (IOException e) {
				throw new ProtocessorConfigException("Error executing Ruinet!");
			} catch (InterruptedException e) {
				throw new ProtocessorConfigException("Error waiting for Ruinet to complete!");
			}
		}
	}
	catch (ProtocessorConfigException e) {
		// The dialog shows the exception's toString, which is the class name followed by the
		// message.
		JOptionPane.showMessageDialog(null, e);
	} finally {
		// Runs on every path, including errors, so the exit status is 0 and lingering Swing
		// threads are stopped.
		System.exit(0);
	}
}
}
