package com.welvavex.outdoors.cabelas.tools;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.cabelas.R;

public class ToolHelpActivity extends ToolWebViewActivity {

	@Override
	protected String getViewTitle() {
		return getString(R.string.help);
	}

	@Override
	protected String getUrltoShow() {
		// url_help is a format pattern whose placeholders are filled from cabelasOnlineArgs().
		return "http://" + ConfigurationManager.serverUrl.get() + String.format(getString(R.string.url_help),cabelasOnlineArgs());
	}

}
