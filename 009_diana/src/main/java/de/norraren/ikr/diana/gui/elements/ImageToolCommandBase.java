/*
 * A tool that runs one command. Each factory method builds a control that is wired to this tool
 * and binds the tool's disabled flag to that control's disabled state. action checks that flag
 * before calling execute, which subclasses supply.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;

public abstract class ImageToolCommandBase<C extends FXMLImageController<?>> extends ImageToolBase<C> {
	public ImageToolCommandBase(String toolId, C controller) {
		super(toolId, controller);
	}

	@Override
	public ImageToolCommandButton<C> asButton(String name, Node icon, String tooltip, KeyCode... keyCodes) {
		ImageToolCommandButton<C> impl = new ImageToolCommandButton<>(this, name, icon, tooltip, keyCodes);
		// bind drops any earlier binding, so when one tool creates several controls, only the
		// newest control's disabled state counts.
		disabled.bind(impl.disabledProperty());
		return impl;
	}

	@Override
	public ImageToolCommandMenuButton<C> asMenuButton(String name, Node icon, String tooltip, KeyCode... keyCodes) {
		ImageToolCommandMenuButton<C> impl = new ImageToolCommandMenuButton<>(this, name, icon, tooltip, keyCodes);
		disabled.bind(impl.disabledProperty());
		return impl;
	}

	@Override
	public ImageToolCommandMenuItem<C> asMenuItem(String name, Node icon, KeyCode... keyCodes) {
		ImageToolCommandMenuItem<C> impl = new ImageToolCommandMenuItem<>(this, name, icon, keyCodes);
		disabled.bind(impl.disabledProperty());
		return impl;
	}

	public ImageToolCommandButton<C> asDefaultButton(String name, Node icon, String tooltip, KeyCode... keyCodes) {
		final ImageToolCommandButton<C> impl = asButton(name, icon, tooltip, keyCodes);
		// Reuses asButton so the disabled binding is in place; a default button fires on Enter
		// within its scene.
		impl.setDefaultButton(true);
		return impl;
	}

	public ImageToolCommandButton<C> asCancelButton(String name, Node icon, String tooltip, KeyCode... keyCodes) {
		final ImageToolCommandButton<C> impl = asButton(name, icon, tooltip, keyCodes);
		// A cancel button fires on Escape within its scene.
		impl.setCancelButton(true);
		return impl;
	}

	@Override
	public void action() {
		// Calls to action from any source do nothing while the bound control is disabled.
		if (!isDisabled())
			execute();
	}

	public abstract void execute();

}
