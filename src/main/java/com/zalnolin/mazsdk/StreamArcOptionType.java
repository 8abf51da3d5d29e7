package com.zalnolin.mazsdk;

/**
 * The options offered on the sharing arc: the sharing networks, the actions on a selected clip,
 * and UNKNOWN when a request is not tied to any of them. Public because hosts see it through
 * ClipMetaDataProvider.ClipDataForClip.mForSharingNetwork.
 */
public enum StreamArcOptionType {
	STREAM,
	CAMERA,
	CLIPBOARD,
	EMAIL,
	EVERNOTE,
	FACEBOOK,
	LINKEDIN,
	MESSAGE,
	PINTEREST,
	TUMBLR,
	TWITTER,
	CLIP_RESTREAM,
	CLIP_DELETE,
	CLIP_FLAG,
	CLIP_GO_TO_SOURCE,
	UNKNOWN
}
