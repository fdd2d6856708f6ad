/*
 * Reads and writes the debug agent option in the option list kept by a ScriptEditor.
 * getDebugOptions finds an option containing "Xrunjdwp" and pulls the port and suspend flag out of
 * it with regular expressions, while setDebugOptions removes every such option and, when enabled,
 * adds one built by the editor.
 */
package com.vmware.o11n.controlcenter.server.debug;

import com.vmware.o11n.controlcenter.edit.ScriptEditor;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DebugToggler {
	private ScriptEditor editor;

	private static final Pattern P_PORT = Pattern.compile("address=(\\d+)");
	private static final Pattern P_SUSPEND = Pattern.compile("suspend=([y|n])");

	public DebugToggler(ScriptEditor editor) {
		this.editor = editor;
	}

	public DebugOptions getDebugOptions() {
		List<String> options = editor.getOptions();
		for (String opt : options) {
			if (opt.contains("Xrunjdwp")) {
				return parse(opt);
			}
		}
		DebugOptions debugOptions = new DebugOptions();
		debugOptions.setEnabled(false);
		return debugOptions;
	}

	private DebugOptions parse(String opt) {
		DebugOptions res = new DebugOptions();
		res.setEnabled(true);
		try {
			// For an option holding "address=8000" and "suspend=y", the port becomes 8000 and
			// suspend true; a part that is missing or fails to parse keeps the DebugOptions
			// default.
			Matcher m = P_PORT.matcher(opt);
			if (m.find()) {
				res.setPort(Integer.parseInt(m.group(1)));
			}
			m = P_SUSPEND.matcher(opt);
			if (m.find()) {
				res.setSuspend(m.group(1).equals("y"));
			}
		} catch (Exception e) {
		}
		return res;
	}

	public void setDebugOptions(DebugOptions debugOpts) {
		List<String> options = editor.getOptions();
		for (String opt : options) {
			if (opt.contains("Xrunjdwp")) {
				editor.removeOption(opt);
			}
		}
		// Null only clears the debug option and adds nothing back.
		if (debugOpts == null) {
			return;
		}

		if (debugOpts.isEnabled()) {
			String opt = editor.optionDebug(debugOpts.getPort(), debugOpts.isSuspend());
			editor.addOption(opt);
		}
	}
}
