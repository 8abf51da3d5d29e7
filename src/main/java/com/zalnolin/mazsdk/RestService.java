/*
 * Declares the Retrofit REST endpoints of the stream service and the request and response bodies
 * they carry. Each endpoint method is asynchronous and reports through a Callback. The nested
 * payload classes are turned into JSON by Gson, so field names become the JSON keys and
 * @SerializedName("private") sends privateStream under the key "private". Most payloads set os to
 * "android", and several fill uid from Analytics.getUniqueId() themselves. UserClipping and
 * UserShare are response shapes that Gson fills from GET results.
 */
package com.zalnolin.mazsdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.QueryMap;

/**
 * 
 * Interface with methods to make REST calls.
 *
 */
interface RestService {
	
	/*
	 * Clip POST Payload
	 */
	class Clipping {
		private List<Float> rect;
		private String source_url;
		private String alt_url;
		private String s3_path;
		private String p_name;
		private String brand;
		private String brand_dis;

		/**
		 * The package name is the last parameter but lands in p_name; callers must follow the
		 * parameter order, not the field order.
		 */
		Clipping(List<Float> prect, String psource_url, String palt_url, String ps3_path, 
				String pbrand, String pbrand_dis, String pappPackageName) {
			rect = prect;
			source_url = psource_url;
			alt_url = palt_url;
			s3_path = ps3_path;
			p_name = pappPackageName;
			brand = pbrand;
			brand_dis = pbrand_dis;
		}
	}
	
	/*
	 * ReStream POST Payload
	 */
	class ReStream {
		
		private Share share;
		private String api_token;
		private String brand;
		private String auth_token;
		/**
		 * Java cannot name a field private, so the JSON key is set here; the value is copied from
		 * the first ShareData.
		 */
		@SerializedName("private")
		public boolean privateStream;
		private String uid;
		private String os;
		
		/**
		 * pdata must hold at least one entry: both Share and the privacy flag read pdata.get(0),
		 * and an empty list throws IndexOutOfBoundsException.
		 */
		public ReStream(List<ShareData> pdata, 
				String pbrand, String papi_token, String pauth_token) {
			
			share = new Share(pdata);
			api_token = papi_token;
			brand = pbrand;
			auth_token = pauth_token;
			privateStream = pdata.get(0).privateStream;
			uid = Analytics.getUniqueId();
			os = "android";
		}
		
		
	}
	
	/*
	 * First Stream Access POST Payload
	 */
	class FirstAccess {
		String api_token;
		String brand; 
		String os;
		String uid; 
		/**
		 * Boxed and left null unless the matching flag is true, so Gson, which skips null fields
		 * by default, omits the key: isStream true and isClip false send "stream": true and no
		 * "clip" key.
		 */
		Boolean stream = null;
		Boolean clip = null;
		
		public FirstAccess(String papi_token, String pbrand, String uuid, 
				boolean isStream, boolean isClip) {
			
			api_token = papi_token;
			brand = pbrand;
			os = "android";
			uid = uuid;
			if (isStream)
				stream = isStream;
			if (isClip)
				clip = isClip;
		}
		
	}
	
	/*
	 * Event POST Payload
	 */
	class StreamEvent {
		Map<String, Object> event;
		String api_token;
		String brand; 
		String os;
		/**
		 * The device id goes out under u_id, not uid, and comes from the caller rather than from
		 * Analytics.
		 */
		String u_id;
		
		StreamEvent(Map<String, Object> pmap, 
				String papi_token, String pbrand, String uuid) {
			
			event = pmap;
			api_token = papi_token;
			brand = pbrand;
			os = "android";
			u_id = uuid;
		}
	}
	
	/*
	 * Share POST Payload
	 */
	class Share {
		private List<ShareData> data;
		private List<String> shared_list;
		
		/**
		 * Only the type of the first entry goes into shared_list: data with types "a" and "b"
		 * gives shared_list ["a"]. An empty list throws on get(0).
		 */
		Share(List<ShareData> pdata) {
			data = pdata;
			/*
			"shared_list":["facebook","twitter"],
			 */
			shared_list = new ArrayList<String>();
			shared_list.add(pdata.get(0).type);
		}
	}
	
	/*
	 * ShareData POST Payload
	 */
	class ShareData {
		/**
		 * Public fields serialized as they are; when the three network-specific fields stay null,
		 * they are left out of the JSON.
		 */
		public String text;
		public String type;
		public List<String> hashtags;
		public String app_version;
		public String bundle_id;
		public String sys_version;
		public String model;
		@SerializedName("private")
		public boolean privateStream;
		public String fb_audience;
		public String photo_album;
		public String ev_notebook;
		
		public ShareData(String ptext, 
				String ptype, List<String> phashtags, String papp_version, 
				String pbundle_id, String psys_version, String pmodel, boolean isStreamPrivate, 
				Map<String, String> networkSpecificList) { 
			
			text = ptext;
			type = ptype;
			hashtags = phashtags;
			app_version = papp_version;
			bundle_id = pbundle_id;
			sys_version = psys_version;
			model = pmodel;
			privateStream = isStreamPrivate;
			// With a null map, or a map lacking one of the three keys, the matching field stays
			// null.
			if(networkSpecificList != null) {
				fb_audience = networkSpecificList.get("fb_audience");
				photo_album = networkSpecificList.get("photo_album");
				ev_notebook = networkSpecificList.get("ev_notebook");
			}
		}
	}

	/*
	 * CreateStream POST Payload
	 */
	class CreateStream {
		Clipping clipping;
		Share share;
		String api_token;
		String brand;
		String auth_token;
		@SerializedName("private")
		public boolean privateStream;
		String uid;
		String os;
		
		/**
		 * Nests a Clipping and a Share in one body; pbrand is sent twice, inside clipping and at
		 * top level, and pdata must be non-empty, as in ReStream.
		 */
		public CreateStream(List<Float> prect, 
				String psource_url, String palt_url, String ps3_path,
				String pbrand, String pbrand_dis, String pappPackageName,
				List<ShareData> pdata, 
				String papi_token, String pauth_token) {
			
			clipping = new Clipping(prect, psource_url, palt_url, ps3_path,
					pbrand, pbrand_dis, pappPackageName);
			share = new Share(pdata);
			api_token = papi_token;
			brand = pbrand;
			auth_token = pauth_token;
			privateStream = pdata.get(0).privateStream;
			uid = Analytics.getUniqueId();
			os = "android";
		}
	}
	
	/*
	 * User POST Payload
	 */
	class MAZUser {
		Map<String, Object> user;
		String api_token;
		String brand;
		String bundle_id;
		String uid;
		String os;
		
		/**
		 * The user map is sent as given under the user key; the bundle id comes from the caller,
		 * while uid is filled here.
		 */
		MAZUser(Map<String, Object> pmap, String papi_token, String pbrand
				, String pBundleId) { 
			user = pmap;
			api_token = papi_token;
			brand = pbrand;
			bundle_id = pBundleId;
			uid = Analytics.getUniqueId();
			os = "android";  
		}
	}
	
	/*
	 * User credentials
	 */
	class User {
		String email;
		String password;
		
		public User(String e_mail, String passwd) {
			email = e_mail;
			password = passwd;
		}
	}
	
	/*
	 * Flag POST Payload
	 */
	class FlagClip {
		private String api_token;
		private String auth_token;
		private String brand;
		private String uid;
		private String os;
		
		/**
		 * The parameter order is api token, brand, auth token, while auth_token is assigned
		 * second; passing arguments in field order would swap brand and auth token.
		 */
		public FlagClip(String papi_token, String pbrand, String pauth_token) {
			api_token = papi_token;
			auth_token = pauth_token;
			brand = pbrand;
			uid = Analytics.getUniqueId();
			os = "android";
		}
	}
	
	/*
	 * First Device Use Payload
	 */
	class FirstDeviceUse {
		String api_token;
		String brand; 
		String os;
		/**
		 * Unlike most payloads here it carries no uid; device details travel in the caller's map.
		 */
		Map<String, Object> device; 
				
		public FirstDeviceUse(String papi_token, String pbrand, Map<String, Object> map) { 
			
			api_token = papi_token;
			brand = pbrand;
			os = "android"; 
			device = map;
		}
	}
	
	/*
	 * Session POST Payload
	 */
	class StreamSession {
		String api_token;
		String brand; 
		String os;
		ArrayList<Map<String, Object>> app_sessions;
		
		StreamSession(Map<String, Object> pmap, 
				String papi_token, String pbrand) {
			
			api_token = papi_token;
			brand = pbrand;
			os = "android";
			// The body holds a list under app_sessions, but each one built here wraps exactly one
			// session map.
			app_sessions = new ArrayList<Map<String, Object>>();
			app_sessions.add(pmap);
		}
	}
	
	/*
	 * User Clipping GET Payload
	 */
	class UserClipping {
		/**
		 * Response body for getUserClipping; Gson fills the public fields from JSON keys of the
		 * same name.
		 */
		public boolean success;
		public Clipping clipping;
		
		/**
		 * This nested Clipping is a separate response type that hides RestService.Clipping inside
		 * UserClipping; it adds fields the request Clipping lacks, such as _id, reclip and s3_url.
		 */
		static class Clipping {
			public String _id;
			public String source_url;
			public String alt_url;
			public String s3_path;
			public String brand;
			public String p_name;
			public String brand_dis;
			public int reclip;
			public String s3_url;
			public List<Float> rect;
			public String access;
			public List<String> hashtags;
			public List<String> shared_list;
			public String landing_page;
			public String updated_at;
		}
	}
	
	/*
	 * User Share GET Payload
	 */
	class UserShare {
		public boolean success;
		public Share share;
		
		/**
		 * Response form of a share; data reuses the ShareData request class, so its "private" key
		 * maps back to privateStream.
		 */
		static class Share {
			public String _id;
			public List<ShareData> data;
			public String c_id;
			public String brand;
			public String source_url;
			public String s3_path;
			public String s3_url;
			public String brand_dis;
			public List<Float> rect;
			public String order;
			public String landing_page;
			public String updated_at;
		}
	}
	
    /*
     * Create User 
     */
    @Headers("Accept: application/json")
    @POST("/users")
    void createUser(@Body MAZUser user, Callback<Map<String, Object>> response);
    
    /*
     * Sign In 
     */
    @Headers("Accept: application/json")
    @POST("/users/sign_in")
    void signInUser(@Body MAZUser user, Callback<Map<String, Object>> response);
    
    /*
     * Forgot Password
     */
    @Headers("Accept: application/json")
    @POST("/users/password")
    void forgotPassword(@Body MAZUser user, Callback<Map<String, Object>> response);
    
    /*
     * Get Brand Feed 
     */
    @GET("/clippings")
    @Headers("Accept: application/json")
    void getBrandFeed(@QueryMap Map<String, Object> options, Callback<List<ClipFeedData>> response);
    
    /*
     * Create Stream 
     */
    @Headers("Accept: application/json")
    @POST("/clippings")
    void uploadClipToStream(@Body CreateStream createStream, Callback<Map<String, Object>> response);
    
    /*
     * RePost Stream 
     */
    @Headers("Accept: application/json")
    @POST("/clippings/{id}/reshare")
    void reStream(@Path("id") String clipId, @Body ReStream restream, 
    		Callback<Map<String, Object>> response); 
  
    /*
     * Get User Clip
     */
    @GET("/clippings/{id}/user_clipping")
    @Headers("Accept: application/json")
    void getUserClipping(@Path("id") String clipId, @QueryMap Map<String, Object> options 
    		, Callback<UserClipping> response);
    
    /*
     * Get User Share by /id
     */
    @GET("/clippings/{id}/user_share")
    @Headers("Accept: application/json")
    void getUserShare(@Path("id") String clipId, @QueryMap Map<String, Object> options 
    		, Callback<UserShare> response);
    
    /*
     * Delete Stream
     */
    @DELETE("/clippings/{id}")
    @Headers("Accept: application/json")
    void deleteUserClip(@Path("id") String clipId, @QueryMap Map<String, Object> options,
    		Callback<Map<String, Object>> response);
    
    /*
     * Get User Stream
     */
    @GET("/clippings/user")
    @Headers("Accept: application/json")
    void getBrandUserFeed(@QueryMap Map<String, Object> options, Callback<List<ClipFeedData>> response);
    
    /*
     * LogSession
     */
    @Headers("Accept: application/json")
    @POST("/app_sessions/batch")
    void logSession(@Body StreamSession session, Callback<Map<Object, Object>> response);
    
    /*
     * Flag Clip POST
     */
    @Headers("Accept: application/json")
    @POST("/clippings/{id}/flag")
    void flagClip(@Path("id") String clipId, @Body FlagClip flag, Callback<Map<String, Object>> response);
    
    /*
     * First Device Use POST
     */
    @Headers("Accept: application/json")
    @POST("/devices")
    void logFirstDeviceUse(@Body FirstDeviceUse deviceUse, Callback<Map<Object, Object>> response);
    
    /*
     * Check Twitter User Exists
     */
    @Headers("Accept: application/json")
    @POST("/users/twitter_login")
    void twitterUserExists(@Body MAZUser user, Callback<Map<String, Object>> response);
    
    /*
     * Check Stream Access
     */
    @Headers("Accept: application/json")
    @POST("/devices/{uid}/stream_access")
    void logStreamAccess(@Path("uid") String id, @Body FirstAccess access, Callback<Map<Object, Object>> response);
    
    /*
     * Device Status POST
     */
    @Headers("Accept: application/json")
    @POST("/devices/{uid}/status")
    void logFirstStreamAccess(@Path("uid") String id, @Body FirstAccess access, Callback<Map<Object, Object>> response);
    
    /*
     * Event POST
     */
    @Headers("Accept: application/json")
    @POST("/events")
    void logEvent(@Body StreamEvent event, Callback<Map<Object, Object>> response);
}
