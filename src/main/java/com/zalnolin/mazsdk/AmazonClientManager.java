/*
 * Uploads a local file to an Amazon S3 bucket with a signed HTTP PUT, then reports the public URL
 * or a failure to a listener. uploadFile registers a request id with a retry budget, builds the
 * object key and starts an S3AsyncTask. That task runs putObject off the main thread, and its
 * onPostExecute passes the outcome to onUpload, which either retries once or notifies the
 * listener. StreamSDK's staging flag selects the bucket and the credentials. mRequestToRetriesMap
 * is the state shared between starting and finishing a request.
 */
package com.zalnolin.mazsdk;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/* This is an amazons specific handler, it is mainly used for image uploading 
 * */
class AmazonClientManager {
    /**
     * Lazily created shared instance; see getInstance.
     */
    private static AmazonClientManager mInstance = null;
    private static final String AMAZON_S3_US_EAST_1_ENDPOINT = "https://s3.amazonaws.com";
    /**
     * Maps a request id to its remaining retries. An entry lives from uploadFile until onUpload
     * reports success or final failure. The map is created lazily under the instance lock.
     */
    private HashMap<Long, Integer> mRequestToRetriesMap;
    /**
     * Starts at -1 so the first id handed out is 0.
     */
    private long mLastUsedRequestId;
    /**
     * One retry, so a request makes at most two PUT attempts.
     */
    private final int NO_OF_RETRIES = 1;

    // Placeholder key material
    private static byte[] mUnits = new byte[16];
    private static byte[] mUnits2 = new byte[16];
    private static byte[] mEditStr = new byte[32];
    private static byte[] mEditStr2 = new byte[48];
    private static byte[] mTabStr = new byte[32];

    private static byte[] mTabStr2 = new byte[48];

    private static final String S3_STAGING_BUCKET_NAME = "staging.stream.com";
    private static final String S3_PRODUCTION_BUCKET_NAME = "production.stream.com";

    AmazonClientManager() {
        mLastUsedRequestId = -1;
    }

    public static AmazonClientManager getInstance() {
        // Creation happens under the class lock so concurrent callers get a single instance.
        synchronized (AmazonClientManager.class) {
            if (mInstance == null) {
                mInstance = new AmazonClientManager();
            }
        }

        return mInstance;
    }

    /**
     * Decrypts the access key through StreamUtils, choosing the staging or production ciphertext
     * by StreamSDK's flag; both use mUnits. Any exception yields null.
     */
    public static String getAccessKey() {
        String accessKey = null;

        try {
            if (StreamSDK.isAppOnStaging()) {
                accessKey = StreamUtils.getInstance().decrypt(mEditStr, mUnits);
            } else {
                accessKey = StreamUtils.getInstance().decrypt(mTabStr, mUnits);
            }
        } catch (Exception e) {
        }

        return accessKey;
    }

    /**
     * Works like getAccessKey but uses the second set of fields and mUnits2.
     */
    public static String getSecretKey() {
        String secretKey = null;

        try {
            if (StreamSDK.isAppOnStaging()) {
                secretKey = StreamUtils.getInstance().decrypt(mEditStr2, mUnits2);
            } else {
                secretKey = StreamUtils.getInstance().decrypt(mTabStr2, mUnits2);
            }
        } catch (Exception e) {
        }
        return secretKey;
    }

    public static String getBucketName() {
        String bucketName = S3_PRODUCTION_BUCKET_NAME;

        if (StreamSDK.isAppOnStaging()) {
            bucketName = S3_STAGING_BUCKET_NAME;
        }

        return bucketName;
    }

    /**
     * Returns null for shared files, so their key has no folder. User files go under the user's
     * unique id, or under global when there is none.
     */
    private String getPrefix(boolean isUserFile) {
        String userHash = null;
        if (isUserFile) {
            userHash = StreamData.getInstance().getUserUniqueId();
            if (userHash == null) {
                userHash = "global";
            }
        }
        return userHash;
    }

    public String uploadFile(File inputImage, String fileContentType,
            String extensionOfFile, boolean bIsUserFile,
            S3FileUploadListener listener) {
        long requestId;

        // Id allocation and map insertion happen together under the lock so two uploads cannot
        // take the same id; ids still present in the map are skipped.
        synchronized (this) {
            if (mRequestToRetriesMap == null) {
                mRequestToRetriesMap = new HashMap<Long, Integer>();
            }

            requestId = getRequestId();
            while (mRequestToRetriesMap.containsKey(requestId)) {
                requestId = getRequestId();
            }

            mRequestToRetriesMap.put(requestId, NO_OF_RETRIES);
        }

        String userHash = getPrefix(bIsUserFile);
        // The key is the folder, a separator, a random UUID, then the extension appended as given,
        // for example u1/<uuid>.jpg for user u1 and .jpg. File.separator is / on Android, and the
        // extension needs its own dot.
        String prefixKey = (userHash == null ? "" : userHash + File.separator)
                + UUID.randomUUID().toString() + extensionOfFile;

        S3AsyncTaskParams objParams = new S3AsyncTaskParams(requestId,
                inputImage, fileContentType, extensionOfFile, getBucketName(),
                prefixKey, listener);
        internalUploadFile(objParams);

        // The key is returned at once, before the upload finishes; the result arrives later
        // through the listener.
        return prefixKey;
    }

    private long getRequestId() {
        mLastUsedRequestId = mLastUsedRequestId + 1;
        return mLastUsedRequestId;
    }

    private void internalUploadFile(S3AsyncTaskParams inputParams) {
        new S3AsyncTask().execute(inputParams);
    }

    /**
     * Runs on the main thread from onPostExecute; errorRaised is true on failure.
     */
    private void onUpload(boolean errorRaised, S3AsyncTaskParams objParams) {

        if (errorRaised == true) {
            // HANDLE REQUEST SHOULD BE RETRIED OR NOT:
            // -------------------------------------------------

            // Retry if we are having remaining retrying attempt count.
            if (mRequestToRetriesMap.containsKey(objParams.mRequestId)
                    && mRequestToRetriesMap.get(objParams.mRequestId) > 0) {
                // SOME BOOK-KEEPING FOR THE NEXT REQUEST
                // -------------------------------------------------
                int newAttemptedRetries = mRequestToRetriesMap
                        .get(objParams.mRequestId);
                // Trace with NO_OF_RETRIES at 1: the first failure finds 1, stores 0 and re-runs
                // the same params with the same key. A second failure finds 0, so the entry is
                // removed and onUploadFailure is called.
                --newAttemptedRetries;

                mRequestToRetriesMap.remove(objParams.mRequestId);
                mRequestToRetriesMap.put(objParams.mRequestId,
                        newAttemptedRetries);
                internalUploadFile(objParams);
            } else {
                mRequestToRetriesMap.remove(objParams.mRequestId);
                objParams.mListener.onUploadFailure();
            }
        } else {
            mRequestToRetriesMap.remove(objParams.mRequestId);
            // The success URL is the S3 endpoint, the bucket and the key joined by /, using the
            // key before URL encoding.
            String resourcePathURL = AMAZON_S3_US_EAST_1_ENDPOINT + "/"
                    + objParams.mBucketName + "/" + objParams.mPrefixKey;
            objParams.mListener.onSuccessFullyUploading(resourcePathURL);
        }
    }

    /**
     * Holds everything one attempt needs; the same object is reused for a retry.
     */
    class S3AsyncTaskParams {
        public long mRequestId;
        public File mInputFile = null;
        public String mBucketName = null;
        public String mFileMimeType = null;
        public String mFileExtension = null;
        public String mPrefixKey = null;
        public S3FileUploadListener mListener = null;

        S3AsyncTaskParams(long requestId, File inputFile,
                String fileContentType, String extensionOfFile, String bktName,
                String prefixKey, S3FileUploadListener listener) {
            mRequestId = requestId;
            mInputFile = inputFile;
            mListener = listener;
            mBucketName = bktName;
            mFileExtension = extensionOfFile;
            mPrefixKey = prefixKey;
            mFileMimeType = fileContentType;
        }
    }

    /**
     * Each attempt needs a new task, because an AsyncTask can execute only once. The fields carry
     * the outcome from doInBackground to onPostExecute.
     */
    class S3AsyncTask extends AsyncTask<S3AsyncTaskParams, Void, Void> {
        S3FileUploadListener mListener = null;
        boolean mErrorRaised = false;
        S3AsyncTaskParams mS3ObjectParams = null;
        URL mGeneratedURL = null;

        @Override
        protected Void doInBackground(S3AsyncTaskParams... params) {
            mErrorRaised = false;
            mS3ObjectParams = params[0];
            // A missing listener or file is treated as an error, with no network call.
            if (mS3ObjectParams.mListener == null) {
                mErrorRaised = true;
            } else {
                mListener = mS3ObjectParams.mListener;

                if (mS3ObjectParams.mInputFile == null) {
                    mErrorRaised = true;
                } else {
                    try {
                        File inputImage = mS3ObjectParams.mInputFile;
                        String bucketName = mS3ObjectParams.mBucketName;
                        String prefixKey = mS3ObjectParams.mPrefixKey;
                        String mimeType = mS3ObjectParams.mFileMimeType;

                        // putObject returns true when the upload failed.
                        mErrorRaised = putObject(bucketName, prefixKey,
                                mimeType, inputImage);
                    } catch (Exception exception) {
                        mErrorRaised = true;
                        CommonLogger.logError(
                                "S3AsyncTask",
                                "UPLOAD_FILE failed"
                                        + exception.getMessage());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void dummyObj) {
            onUpload(mErrorRaised, mS3ObjectParams);
        }
    }

    /**
     * Reads the whole file into memory. A length that does not fit an int changes when cast, for
     * example 3 GB, and is rejected. The file is closed in every case.
     */
    public static byte[] readFile(File file) throws IOException {

        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            long longlength = f.length();
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }

    }

    /**
     * Returns the 16-byte MD5 of the whole buffer, or null if the digest cannot be computed.
     */
    private static byte[] computeMD5Hash(byte[] buffer) {
        byte[] digest = null;
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.update(buffer, 0, buffer.length);
            digest = algorithm.digest();
        } catch (Exception e) {
        }

        return digest;
    }

    public static boolean putObject(String bucketName, String prefixKey,
            String mimeType, File imageFile) {
        try {
            // The path is /bucket/ followed by the URL-encoded key. Encoding turns / in the key
            // into %2F, so u1/abc.jpg becomes u1%2Fabc.jpg. The same string is the resource signed
            // below.
            String object = "/" + getBucketName() + "/"
                    + URLEncoder.encode(prefixKey, "UTF-8");
            HttpPut httpPut = new HttpPut(AMAZON_S3_US_EAST_1_ENDPOINT
                    + object);
            byte[] fileContent = readFile(imageFile);
            byte[] md5digest = computeMD5Hash(fileContent);
            // Content-MD5 carries the Base64 of the raw digest, which lets S3 check the body.
            String md5 = Base64.encodeToString(md5digest, Base64.NO_WRAP);

            httpPut.setEntity(new ByteArrayEntity(fileContent));
            httpPut.setHeader("Content-Type", mimeType);
            httpPut.setHeader("Content-MD5", md5);
            // Makes the object publicly readable; this header must match canonicalizedAmzHeaders
            // exactly or the signature check fails.
            httpPut.setHeader("x-amz-acl", "public-read");
            httpPut.setHeader("Host", "s3.amazonaws.com");

            // The date is in RFC 1123 form with GMT appended literally, and Locale.US keeps day
            // and month names in English as S3 expects.
            SimpleDateFormat df = new SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));

            String date = df.format(new Date()) + "GMT";
            httpPut.setHeader("Date", date);

            String canonicalizedAmzHeaders = "x-amz-acl:public-read\n";

            // S3 signature version 2 string to sign: verb, Content-MD5, Content-Type, Date, the
            // x-amz headers, then the resource, each on its own line.
            String stringToSign = String
                    .format("%s\n%s\n%s\n%s\n%s%s", "PUT", md5, mimeType,
                            date, canonicalizedAmzHeaders, object);

            // The HMAC-SHA1 of that string under the secret key is Base64-encoded and sent in the
            // Authorization header as AWS accessKey:signature. A null secret key throws here, and
            // the catch reports failure.
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secret = new SecretKeySpec(
                    getSecretKey().getBytes("UTF-8"), mac.getAlgorithm());
            mac.init(secret);
            byte[] digest = mac.doFinal(stringToSign.getBytes("UTF-8"));
            String signature = Base64.encodeToString(digest, Base64.NO_WRAP);

            httpPut.setHeader("Authorization", String.format("AWS %s:%s",
                    getAccessKey(), signature));

            HttpResponse response = new DefaultHttpClient().execute(httpPut);

            // Returns false, meaning success, on 200, 201 or 202; any other status or any
            // exception returns true.
            if (response.getStatusLine().getStatusCode() == 200
                    || response.getStatusLine().getStatusCode() == 201)
                return false;
            if (response.getStatusLine().getStatusCode() == 202)
                return false;
            return true;
        } catch (Exception e) {
            return true;
        }

    }
}
