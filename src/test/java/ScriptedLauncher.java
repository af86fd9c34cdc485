import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Runs ProtocessorConfigGenerator.main as a user would, answering each modal dialog in turn from
 * the arguments: a button's text clicks that button; comma-separated values fill the dialog's text
 * fields in order and press OK; a path is chosen in a file chooser. A dialog that the next argument
 * doesn't answer, such as the closing message, has its message printed to stdout and is closed with
 * OK.
 */
public class ScriptedLauncher {
	private static String[] answers;
	private static int next = 0;
	private static Window seen;

	public static void main(String[] args) {
		answers = args;
		Thread answerer = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(100);
					SwingUtilities.invokeAndWait(() -> {
						for (Window window : Window.getWindows()) {
							// JOptionPane resets its value when its dialog's shown event arrives, so a
							// dialog is answered only on the poll after the one that first saw it.
							if (window instanceof JDialog && window.isShowing()) {
								if (window == seen) {
									answer((JDialog) window);
								}
								seen = window;
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		answerer.setDaemon(true);
		answerer.start();
		ProtocessorConfigGenerator.main(args);
	}

	private static void answer(JDialog dialog) {
		List<JFileChooser> choosers = find(dialog, JFileChooser.class);
		if (!choosers.isEmpty()) {
			choosers.get(0).setSelectedFile(new File(answers[next++]));
			choosers.get(0).approveSelection();
			return;
		}
		JOptionPane pane = find(dialog, JOptionPane.class).get(0);
		List<JTextField> fields = find(pane, JTextField.class);
		if (!fields.isEmpty()) {
			String[] values = answers[next++].split(",", -1);
			for (int i = 0; i < values.length; i++) {
				fields.get(i).setText(values[i]);
			}
			button(pane, "OK").doClick();
			return;
		}
		AbstractButton chosen = next < answers.length ? button(pane, answers[next]) : null;
		if (chosen != null) {
			next++;
		} else {
			System.out.println(pane.getMessage());
			chosen = button(pane, "OK");
		}
		chosen.doClick();
	}

	private static AbstractButton button(JOptionPane pane, String text) {
		for (AbstractButton button : find(pane, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		return null;
	}

	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}
}
