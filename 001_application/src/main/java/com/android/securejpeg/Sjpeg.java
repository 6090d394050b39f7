package com.android.securejpeg;

/**
 * Thin JNI binding; every method is static native and returns an int status from the library. Out
 * values come back through the passed arrays, such as one-element int arrays for lengths and
 * flags, or meta_buf for four ints. Callers must size those arrays before the call.
 */
public class Sjpeg {
	static {
        // Runs once, on the first use of this class, and throws UnsatisfiedLinkError if the
        // library cannot be loaded, so no native method can be reached without it.
        System.loadLibrary("securejpeg");
    }

	/*
	 * Unifying Encrypted Image Functions
	 * 
	 * @param src_img_path : The JPEG or PNG format source image file path.
	 * 			             (input: JPEG or PNG)
	 * @param dst_img_path : The Unified Encrypted Image file path. (output: JPEG)
	 * @param enc_img_path : The Encrypted Image file path. 
	 *                       (input: Encrypted JPEG or Encrypted PNG)
	 * @param src_img_type : The source image file type JPEG or PNG. (input: JPEG or PNG)                  
	 * @param dr_size : The difference between decoded width and down sampled width.
	                   (e.g. 3296 - 208 = 3088)
	                   (Encrypted JPEG API: dr_size = 0, ignored)
	                   (Encrypted PNG API: Create Encrypted JPEG, must be non-zero)
	 * @param *meta_buf : The meta info buffer point.
	                      (e.g. {width, height, sw, sh}, note: {4x int sized info})
	 * @param *thmb_data : The clean thumbnail data point.
	                       (Encrypted JPEG: input, Encrypted PNG: output)
	 * @param *thmb_data_len : The clean thumbnail data length of the thmb_data.
	 * @param thumb_max_w : The clean thumbnail data max width.
	                        (Encrypted JPEG: input, Encrypted PNG: output, maximum 256 pixels)
	 * @param thumb_max_h : The clean thumbnail data max height.
	                        (Encrypted JPEG: input, Encrypted PNG: output, maximum 256 pixels)
	 * @param *dec_data : The decrypted data point.
	                      (e.g. The decrypted data size must be equal to the source image size.)
	 * @param *dec_data_len : The decrpted data length of the dec_data.
	 * @param enc_img_len : The Encrypted Image data length.
	                        (Encrypted JPEG: param 1, Encrypted PNG: param 2)
	 * @param cipher_key : The 8 bytes cipher key, If the key length < 8. The rest set to 0 bytes. 
	 * @param *msg_buf : Reserved.
	 * @param msg_size : Reserved.
	*/  
		
	// Unifying Encrypted Image (JPEG/PNG) Metadata Only
	static native int get_meta_info( String enc_img_path
			                       , byte[] meta_buf); 
	
	// Unifying Encrypted Image (Encrypted JPEG) Metadata Only
	static native int get_meta_info_stream( byte[] enc_img_data
	                                      , int enc_img_len
	                                      , byte[] meta_buf); 
	
	// Unifying Encrypted Image (Encrypted PNG) Metadata Only
	static native int get_meta_info_png( String enc_img_path
			                           , byte[] meta_buf); 	
	
	// Unifying Encrypted Image (Encrypted PNG) Metadata Only
	static native int get_meta_info_stream_png( byte[] enc_img_data
	                                          , int enc_img_len
	                                          , byte[] meta_buf); 	

	// Unifying Encrypted Image (Encrypted JPEG) Thumbnail Data and Metadata Only
	static native int get_clean_thumb_stream( byte[] thmb_data
                                            , byte[] enc_img_data
                                            , int dr_size
                                            , int[] thmb_data_len
                                            , int thumb_max_w
                                            , int thumb_max_h );

	// Unifying Encrypted Image (Encrypted PNG) Thumbnail Data and Metadata Only
	static native int get_clean_thumb_png_stream_v2( byte[] thmb_data
                                                   , byte[] enc_img_data
                                                   , int dr_size
                                                   , int[] thmb_data_len 	  );

	// Encrypted PNG to Encrypted JPEG with Thumbnail Data
	static native int png_to_spng_v2( final byte[] enc_img_data_out
                                    , byte[] thmb_data_out
                                    , final int enc_img_len_out
                                    , int[] thmb_data_len_out
                                    , int thumb_max_w
                                    , int thumb_max_h
                                    , int enc_img_height 	  );
   
	// SJPEG Index Functions
	static native int jpeg_to_sjpeg( final String src_img_path
			                       , byte[] msg_buf
	                               , final String dst_enc_img_path
                                   , int msg_size
                                   , byte[] cipher_key
                                   , int cipher_key_len
                                   , int enc_img_len
                                   , int mode 			);      

	// Unifying Encrypted Image Function
	static native int unifying_encrypted_image_v2( final String src_img_path
			                                     , final String dst_img_path
	                                             , final byte[] dec_data
	                                             , byte[] meta_buf
                                                 , final int src_img_type
                                                 , final int dr_size 		);

	// SJPEG Index Function
	static native int is_lock_jpg_stream(   final byte[] enc_img_data
			                              , final int enc_img_len
			                              , int[] locked
	                                      , int[] type
	                                      , int[] encrypted 			);
	                                     
	// SJPEG Converter Function
	static native int sjpeg_to_jpeg( final String src_enc_img_path
                                   , final String dst_img_path 		); 
	
	// SPNG Converter
	static native int spng_to_png_v2( final String src_enc_img_path
                                    , final String dst_img_path 	  );

	// Memory Free Function
	static native int memFree( byte[] octopus_memadr				);

}
