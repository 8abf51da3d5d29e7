package com.zalnolin.mazsdk;

import java.util.Map;

/**
 * What SharingDialog asks of the sharing helper that opened it.
 */
interface CommonDialogWrapper {
	void dismissDialog();

	void onBackPress();

	/**
	 * The user posted the clip from the dialog.
	 */
	void onPost(ClipMetaData clipMetaData);

	StreamArcOptionType getStreamArcOptionType();

	/**
	 * Options of the network sent along with the share (e.g. photo_album, ev_notebook), or null.
	 */
	Map<String, String> getNetworkSpecificOptions();
}
