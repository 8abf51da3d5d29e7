package com.zalnolin.mazsdk;

/**
 * Told on the main thread how an AmazonClientManager.uploadFile call ended.
 */
interface S3FileUploadListener {
	/**
	 * @param resourcePathURL The URL of the uploaded file, endpoint/bucket/key
	 */
	void onSuccessFullyUploading(String resourcePathURL);

	/** The upload failed, retries included. */
	void onUploadFailure();
}
