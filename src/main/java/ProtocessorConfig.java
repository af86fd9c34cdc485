/*
 * Collects a Protocessor configuration through a chain of Swing dialogs and turns it into files.
 * The constructor runs every prompt in order and stores the answers in fields. It throws
 * ProtocessorConfigException when the user closes a dialog, cancels, or leaves a field blank, so a
 * constructed object holds every value its chosen path needs. For a new configuration,
 * parseTemplate then copies the chosen template to the save target with placeholder tokens
 * replaced. writeTCPConfig writes network settings to fs_tcp.ini in the working directory in
 * either mode, and the getters hand the choices and paths to the caller that drives the upload.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ProtocessorConfig {
	/**
	 * The five baud and node strings are set only on the new-configuration path and stay null
	 * otherwise; configSearchReplace reads all of them.
	 */
	private String mstpBaud;
	private String mstpMAC;
	private String mstpNodeId;
	private String ipNodeId;
	private String modbusTCPNodeId;
	/**
	 * Chooses which N1 block writeTCPConfig emits; ipAddr, subnetMask and gateway are filled only
	 * when this is false.
	 */
	private boolean isDhcp;
	private boolean isNewConfig;
	private String ipAddr;
	private String subnetMask;
	private String gateway;
	/**
	 * configFile is set on both paths (the save target for a new configuration, the chosen file
	 * otherwise); templateFile is set only on the new path, so parseTemplate depends on
	 * isNewConfig having been true.
	 */
	private File configFile;
	private File templateFile;

	/**
	 * Constructor prompts user
	 * 
	 * @throws ProtocessorConfigException
	 */
	public ProtocessorConfig() throws ProtocessorConfigException {
		// Reused for the result of every dialog in turn.
		int retval;
		JFileChooser templateChooser = new JFileChooser();
		JFileChooser configChooser = new JFileChooser();
		JFileChooser saveChooser = new JFileChooser();
		JTextField mstpBaud_in = new JTextField();
		JTextField mstpMAC_in = new JTextField();
		JTextField mstpNodeId_in = new JTextField();
		JTextField ipNodeId_in = new JTextField();
		JTextField modbusTCPNodeId_in = new JTextField();
		JTextField ipAddr_in = new JTextField();
		JTextField subnetMask_in = new JTextField();
		JTextField gateway_in = new JTextField();
		// JOptionPane lays out an array message as stacked components, so each label appears
		// directly above its field in a single dialog.
		JComponent[] inputs = {
				new JLabel("BACnet MSTP Baud Rate"), mstpBaud_in,
				new JLabel("BACnet MSTP MAC Address"),mstpMAC_in,
				new JLabel("BACnet MSTP Node ID"), mstpNodeId_in,
				new JLabel("BACnet IP Node ID"), ipNodeId_in,
				new JLabel("Modbus TCP Node ID"), modbusTCPNodeId_in};
		
		JComponent[] netInputs = {
				new JLabel("IP Address"), ipAddr_in,
				new JLabel("Subnetwork Mask"), subnetMask_in,
				new JLabel("Default Gateway"), gateway_in
		};
		
		// showOptionDialog returns the index of the clicked entry in these arrays, or
		// CLOSED_OPTION (-1) when the window is closed.
		Object[] configOptions = { "Create New Configuration", "Use Existing Configuration" };
		Object[] ipOptions = { "DHCP", "Static" };

		// Get configuration type
		retval = JOptionPane.showOptionDialog(null, 
				"Select a function:",
				"Protocessor Configuration", 
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, 
				null, 
				configOptions,
				configOptions[0]);
		// Index 0 is "Create New Configuration"; index 1 reuses an existing file.
		if (retval == JOptionPane.CLOSED_OPTION) {
			throw new ProtocessorConfigException("Configuration Aborted");
		} else  if(retval == 0)  {
			isNewConfig = true;
		} else {
			isNewConfig = false;
		}
		
		// Get IP config type
		retval = JOptionPane.showOptionDialog(null, 
				"Network Configuration Mode:",
				"Protocessor Configuration", 
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, 
				null, 
				ipOptions,
				ipOptions[0]);
		if (retval == JOptionPane.CLOSED_OPTION) {
			throw new ProtocessorConfigException("Configuration Aborted");
		} else  if(retval == 0)  {
			isDhcp = true;
		} else {
			isDhcp = false;
		}
		String networkSettings;
		if (isDhcp == false) {
			// Get IP info
			JOptionPane.showMessageDialog(null, 
					netInputs,
					"Network Configuration",
					JOptionPane.PLAIN_MESSAGE);
			// showMessageDialog has only an OK button, so closing it still continues here; blank
			// fields are caught by the length check below.
			ipAddr = ipAddr_in.getText();
			subnetMask = subnetMask_in.getText();
			gateway = gateway_in.getText();
						
			// Only emptiness is checked; any non-empty text is accepted and later written verbatim
			// into fs_tcp.ini.
			if(ipAddr.length() == 0 || subnetMask.length() == 0 || gateway.length() == 0 )  {
				throw new ProtocessorConfigException("Invalid Configuration Data");
			}
			// Shown in the confirmation dialog of both branches below.
			networkSettings = "IP Address: " + ipAddr + "\n" + 
					"Subnetwork Mask: " + subnetMask + "\n" +
					"Gateway: " + gateway;
		} else {
			networkSettings = "DHCP";
		}
		
		if(isNewConfig) {
			// Prompt user for inputs
			JOptionPane.showMessageDialog(null, 
					inputs,
					"Protocessor Configuration",
					JOptionPane.PLAIN_MESSAGE);

			mstpBaud = mstpBaud_in.getText();
			mstpMAC = mstpMAC_in.getText();
			mstpNodeId = mstpNodeId_in.getText();
			ipNodeId = ipNodeId_in.getText();
			modbusTCPNodeId = modbusTCPNodeId_in.getText();
			
			// All five values must be non-empty; one blank field aborts the whole construction.
			if(mstpBaud.length() == 0 || mstpMAC.length()==0 || mstpNodeId.length() ==0 || ipNodeId.length() ==0 || modbusTCPNodeId.length() ==0)  {
				throw new ProtocessorConfigException("Invalid Configuration Data");
			}
			
			// Prompt for configuration template
			templateChooser.setDialogTitle("Select Configuration Template");
			retval = templateChooser.showOpenDialog(null);
			// Cancelling either file chooser aborts, so templateFile and configFile are non-null
			// once this branch completes.
			if(retval != JFileChooser.APPROVE_OPTION) {
				throw new ProtocessorConfigException("Invalid Configuration Template");
			}
			templateFile = templateChooser.getSelectedFile();
			if(templateFile == null) {
				throw new ProtocessorConfigException("Invalid Configuration Template");
			}
			
			// Prompt for save target
			saveChooser.setDialogTitle("Save Configuration As:");
			retval = saveChooser.showSaveDialog(null);
			if(retval != JFileChooser.APPROVE_OPTION) {
				throw new ProtocessorConfigException("Invalid Filename");
			}
			configFile = saveChooser.getSelectedFile();
			if(configFile == null) {
				throw new ProtocessorConfigException("Invalid File Selection");
			}
			
			String settings = 
					"Confirm Settings:\n" + 
							"Bacnet MSTP Baud: " + mstpBaud + "\n" +
							"Bacnet MSTP MAC: " +mstpMAC + "\n" +
							"Bacnet MSTP Node ID: " + mstpNodeId + "\n" +
							"Bacnet IP Node ID: " + ipNodeId + "\n" +
							"Modbus TCP Node ID: " + modbusTCPNodeId + "\n" + 
							networkSettings + "\n" +
							"Template File: " + templateFile.getAbsolutePath() + "\n" + 
							"Save As: " + configFile.getAbsolutePath();
			// With null options the dialog shows the standard OK and Cancel buttons; anything but
			// OK, including closing the window, aborts.
			retval = JOptionPane.showOptionDialog(null, 
					settings,
					"Protocessor Configuration",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE,
					null,
					null,
					"OK");
			if(retval != JOptionPane.OK_OPTION) {
				throw new ProtocessorConfigException("Configuration Aborted");
			}
		} else {
			// Prompt for configuration file
			configChooser.setDialogTitle("Select Configuration File:");
			retval = configChooser.showOpenDialog(null);
			// The selection is read before the result is checked; a cancelled chooser fails the
			// combined test below.
			configFile = configChooser.getSelectedFile();
			if(retval != JFileChooser.APPROVE_OPTION || configFile == null) {
				throw new ProtocessorConfigException("Invalid File Selection");
			}
			
			// Confirm settings
			String settings = 
				"Confirm Settings:\n" +
				"Configuration: " + configFile.getAbsolutePath() + "\n" +
				networkSettings;
		
			retval = JOptionPane.showOptionDialog(null, 
				settings,
				"Protocessor Configuration",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE,
				null,
				null,
				"OK");
			if(retval != JOptionPane.OK_OPTION) {
				throw new ProtocessorConfigException("Configuration Aborted");
			}
		}
	}

	/**
	 * Replaces tokens in config template with inputted data
	 * @param line template line
	 * @return line with tokens replaced
	 */
	private String configSearchReplace(String line) {
		// Each token is replaced everywhere in the line by a regex replaceAll, in the order
		// listed. <system_node_id> takes the MSTP MAC value, and name tokens get a prefix, e.g.
		// ipNodeId "5" turns <ip_node_name> into Virtual_BCU_IP_5. Relies on the new-configuration
		// fields being set.
		String str = line;
		str = str.replaceAll("<system_node_id>", mstpMAC);
		str = str.replaceAll("<mstp_baud>", mstpBaud);
		str = str.replaceAll("<ip_node_id>",ipNodeId);
		str = str.replaceAll("<mstp_node_id>",mstpNodeId);
		str = str.replaceAll("<ip_node_name>", "Virtual_BCU_IP_" + ipNodeId);
		str = str.replaceAll("<mstp_node_name>", "Virtual_BCU_" + mstpNodeId);
		str = str.replaceAll("<modbus_tcp_id>", modbusTCPNodeId);
		str = str.replaceAll("<modbus_tcp_name>", "MBP_Srv_" + modbusTCPNodeId);

		return str;
	}

	/**
	 * Parses config template and writes the result to the chosen config file
	 * 
	 * @throws ProtocessorConfigException
	 */
	public void parseTemplate() throws ProtocessorConfigException {
		// Both start null so the finally block closes only what was actually opened.
		Scanner scanner = null;
		FileWriter output = null;

		try {
			String inline = null;
			scanner = new Scanner(templateFile);
			output = new FileWriter(configFile);

			while (scanner.hasNextLine() == true) {
				inline = configSearchReplace(scanner.nextLine());
				// Scanner.nextLine strips line separators, so every output line ends in "\n"
				// whatever the template used, and the last line gets one even if the template had
				// none.
				output.write(inline + "\n");
			}
		} catch (FileNotFoundException e) {
			// Raised when the template cannot be opened or the target cannot be created; it must
			// precede the IOException catch because it is a subclass.
			throw new ProtocessorConfigException("File Not Found", e);
		} catch (IOException e) {
			throw new ProtocessorConfigException("I/O Error", e);

		} finally {
			if (scanner != null) {
				scanner.close();
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					// An exception thrown here replaces any exception already leaving the try
					// block.
					throw new ProtocessorConfigException(
							"I/O Error on Close", e);
				}
			}

		}

	}

	/**
	 * Generates TCP config for protocessor
	 * 
	 * @throws ProtocessorConfigException
	 */
	public void writeTCPConfig() throws ProtocessorConfigException {
		String config;
		FileWriter out = null;

		if (isDhcp == true) {
			// DHCP mode writes fixed N1 values with DHCPC ENABLED; the static branch below writes
			// the user's three values with DHCPC DISABLED.
			config = "; TCP Settings\n\n" +
					"N1_IP = 10.0.2.41\n" +
					"N1_NETMASK = 255.255.255.0\n" +
					"N1_GATEWAY = 10.0.2.1\n" +
					"N1_DHCPC = ENABLED\n";
		} else {
			config = "; TCP Settings\n\n" +
					"N1_IP = " + ipAddr + "\n" +
					"N1_NETMASK = " + subnetMask + "\n" +
					"N1_GATEWAY = " + gateway + "\n" +
					"N1_DHCPC = DISABLED\n";
		}
		
		// The N2 block is identical in both modes.
		config += "\nN2_IP = 192.168.2.178\n"
				+ "N2_NETMASK = 255.255.255.0\n"
				+ "N2_GATEWAY = 192.168.2.1\n"
				+ "N2_DHCPC   = DISABLED\n"
				+ "N2_DHCPS = ENABLED\n";

		try {
			// A relative name, so the file lands in the working directory; getTCPConfigPath
			// resolves the same name and so points at this file.
			out = new FileWriter("fs_tcp.ini");
			out.write(config);
		} catch (IOException e) {
			throw new ProtocessorConfigException("I/O Error on TCP File", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					throw new ProtocessorConfigException(
							"I/O Error on TCP File Close", e);
				}
			}
		}
	}

	/**
	 * Accessor for new config flag
	 * 
	 * @return true if a new configuration is to be created
	 *         false to use existing config
	 */
	public boolean getIsNewConfig() {
		return isNewConfig;
	}
	
	/**
	 * Accessor for DHCP flag
	 * 
	 * @return true to use DHCP
	 */
	public boolean getIsDhcp() {
		return isDhcp;
	}
	
	/**
	 * Accessor for IP address
	 * 
	 * @return Static IP address
	 */
	public String getIpAddr() {
		// Null in DHCP mode; likewise getSubnetMask.
		return ipAddr;
	}
	
	/**
	 * Accessor for subnet mask
	 * 
	 * @return Static subnet mask
	 */
	public String getSubnetMask() {
		return subnetMask;
	}
	
	/**
	 * Accessor for fs_tcp.ini location
	 * 
	 * @return fs_tcp.ini absolute path string
	 */
	public String getTCPConfigPath() {
		// Resolves the name against the working directory without requiring the file to exist yet.
		File tcpConfig = new File("fs_tcp.ini");
		return tcpConfig.getAbsolutePath();
	}
	
	/**
	 * Accessor for csv config file location
	 * 
	 * @return config file absolute path string
	 */
	public String getConfigFilePath() {
		// configFile is non-null after successful construction on either path.
		return configFile.getAbsolutePath();
	}
}
