/*
 * Holds string result codes: a success text, OK, and a long list of other codes, each a public
 * static final String set from a literal. There are no methods and no changing state, so callers
 * read the fields directly and no order of calls applies. Every value other than OK is a minus
 * sign followed by six characters drawn from the digits and the letters A to F. Fields are grouped
 * by a shared name prefix, and inside a group the values mostly climb in small steps. The prefix
 * is therefore the way to find a code's neighbours and the next free value.
 */
package platform.com.bridatix.asp.util;

/**
 * The class has only constant fields and the default public constructor, so an instance would
 * carry nothing; refer to the fields through the class name. Because each field is a static final
 * String set from a literal, the Java compiler copies its value into every class that reads it. A
 * changed value here reaches those classes only when they are recompiled as well.
 */
public class ResErrorCode {
	/**
	 * OK, E_OK and E_P_CONNECTION_OK hold the same text, so code.equals(ResErrorCode.OK) is also
	 * true when E_OK or E_P_CONNECTION_OK was returned, and it cannot tell them apart. Equal
	 * literals are interned, so == happens to match among the constants themselves. Only equals
	 * also matches a string built at run time, such as one read from a message.
	 */
	public final static String OK = "OK";
	
    public final static String E_OK = "OK";
    /**
     * The E_DU_tf_ul_ss_ssid values run -70A349 to -70A34D, except SessionId, which is -60A34B.
     * That value shares its last four characters with Connection, -70A34B, so any check on these
     * codes has to compare the whole string, not a suffix.
     */
    public final static String E_DU_tf_ul_ss_ssid_Ex = "-70A349";
    public final static String E_DU_tf_ul_ss_ssid_Open = "-70A34A";
    public final static String E_DU_tf_ul_ss_ssid_Connection = "-70A34B";
    public final static String E_DU_tf_ul_ss_ssid_Pause = "-70A34C";
    public final static String E_DU_tf_ul_ss_ssid_Cancel = "-70A34D";
    public final static String E_DU_tf_ul_ss_ssid_SessionId = "-60A34B";
    /**
     * E_P_tf_ul_ss_ssid_Reserved takes -60A34D inside this group's run of -60A340 to -60A34D, so a
     * new code here must avoid it as well as the named values. The one gap in that run, -60A34B,
     * is already held by E_DU_tf_ul_ss_ssid_SessionId above.
     */
    public final static String E_P_tf_ul_ss_ssid_Reserved = "-60A34D";
    public final static String E_P_tf_ul_ss_ssid_NoCurPeerId = "-60A34A";
    public final static String E_P_tf_ul_ss_ssid_BadJson = "-60A348";
    public final static String E_P_tf_ul_ss_ssid_Parm = "-60A343";
    public final static String E_P_tf_ul_ss_ssid_sending = "-60A341";
    public final static String E_P_tf_ul_ss_ssid_sourceId = "-60A342";
    public final static String E_P_tf_ul_ss_ssid_SessionId = "-60A349";
    public final static String E_P_tf_ul_ss_ssid_DelSaveSs = "-60A346";
    public final static String E_P_tf_ul_ss_ssid_Relay = "-60A345";
    public final static String E_P_tf_ul_ss_ssid_InvalidStatus = "-60A34C";
    public final static String E_P_tf_ul_ss_ssid_session = "-60A344";
    public final static String E_P_tf_ul_ss_ssid_Update = "-60A347";
    /**
     * E_P_tf_ul_ss_ssid_Ex is the only member of this prefix that starts -70. It and
     * E_P_tf_ul_ss_ssid_Unknown, -60A340, differ in that single character.
     */
    public final static String E_P_tf_ul_ss_ssid_Ex = "-70A340";
    public final static String E_P_tf_ul_ss_ssid_Unknown = "-60A340";
    /**
     * Same text as OK and E_OK, so once returned it cannot be told apart from them.
     */
    public final static String E_P_CONNECTION_OK = "OK";
	
	
	/**
	 * The E_ss group carries C as the third character after the minus sign, where the transfer
	 * groups above carry A. E_ss_BadParam, -60C310, and E_ss_Ex, -70C310, differ only in the
	 * character after the minus sign.
	 */
	public final static String E_ss_NotFound = "-60C311";
	public final static String E_ss_BadParam = "-60C310";
	public final static String E_ss_Ex = "-70C310";
	
	
	
	/**
	 * The powersave codes are -603340, -703341 and -703340. BadParam and FileOp differ only in the
	 * character after the minus sign, so a test on the last four characters alone would confuse
	 * them.
	 */
	public final static String E_powersave_BadParam = "-603340";
	public final static String E_powersave_Ex = "-703341";
    public final static String E_powersave_FileOp = "-703340";
    
    /**
     * E_div_version_Null, -703330, sits beside E_div_info_internalSer, -703310, and the E_div_pL
     * run -703320 to -703323 further down; all of these share the -7033 start with the powersave
     * codes.
     */
    public final static String E_div_version_Null = "-703330";
    
    /**
     * listMeta holds -604400 to -604402 and -704400 to -704402, each step adding one to the last
     * character. No other group in this class uses the -6044 or -7044 start.
     */
    public final static String E_div_md_listMeta_inputParm = "-604400";
    public final static String E_div_md_listMeta_internalSer = "-704400";
    public final static String E_div_md_listMeta_mandatoryParm = "-604401";
    public final static String E_div_md_listMeta_maxItems = "-604402";
    public final static String E_div_md_listMeta_sumSerlectedList = "-704401";
    public final static String E_div_md_listMeta_zeroCount = "-704402";

    /**
     * The neighbouring md groups give their internalSer codes a -70 start, but
     * E_div_md_list_internalSer is -6043E2 and continues the inputParm and mandatoryParm run.
     * Grouping these codes by their leading characters therefore places it with those two rather
     * than with selectedList, -7043E0.
     */
    public final static String E_div_md_list_inputParm = "-6043E0";
    public final static String E_div_md_list_mandatoryParm = "-6043E1";
    public final static String E_div_md_list_internalSer = "-6043E2";
    public final static String E_div_md_list_selectedList = "-7043E0";

    /**
     * file_D uses the -60532 and -70532 runs. The other file groups below take the tails 31, 33,
     * 34, 35 and 36 in the same place.
     */
    public final static String E_div_file_D_inputParm = "-605320";
    public final static String E_div_file_D_mandatoryParm = "-605321";
    public final static String E_div_file_D_Status = "-605322";
    public final static String E_div_file_D_internalSer = "-705320";
    public final static String E_div_file_D_noadmin = "-705321";

    /**
     * uri has four -60534 codes, ending 0 to 3, and two -70534 codes, ending 0 and 1.
     */
    public final static String E_div_file_uri_inputParm = "-605340";
    public final static String E_div_file_uri_mandatoryParm = "-605341";
    public final static String E_div_file_uri_maxItems = "-605342";
    public final static String E_div_file_uri_fileName = "-605343";
    public final static String E_div_file_uri_internalSer = "-705340";
    public final static String E_div_file_uri_ManyFileList = "-705341";
    
    /**
     * These two use tail 31 at -705310 and -705311; no constant in this class holds -605310 or
     * -605311.
     */
    public final static String E_div_file_internalSer = "-705310";
    public final static String E_div_file_fileSystem = "-705311";
    
    /**
     * info repeats the file_D layout with tail 33: inputParm, mandatoryParm and Status at -605330
     * to -605332, internalSer at -705330 and fileSystem at -705331.
     */
    public final static String E_div_file_info_inputParm = "-605330";
    public final static String E_div_file_info_mandatoryParm = "-605331";
    public final static String E_div_file_info_Status = "-605332";
    public final static String E_div_file_info_internalSer = "-705330";
    public final static String E_div_file_info_fileSystem = "-705331";
    
    /**
     * All seven mkdir codes run -605350 to -605356 in declaration order, including Exception,
     * Unknown and the two reserved ones. Unlike the other file groups, none of them starts -70.
     */
    public final static String E_div_file_mkdir_MandatoryParamMissing = "-605350";
    public final static String E_div_file_mkdir_Exception = "-605351";
    public final static String E_div_file_mkdir_AlreadyExist = "-605352";
    public final static String E_div_file_mkdir_FileName = "-605353";
    public final static String E_div_file_mkdir_Unknown = "-605354";
    public final static String E_div_file_mkdir_Reserved1 = "-605355";
    public final static String E_div_file_mkdir_Reserved2 = "-605356";
    
    /**
     * E_div_file_mycom_Ex, -705360, takes the next tail after mkdir's 35 and has no -60536
     * partner.
     */
    public final static String E_div_file_mycom_Ex = "-705360";
    
    
    
    /**
     * pl_file uses -606330 to -606335 for its six -60 codes and -706330 to -706333 for its four
     * -70 codes. E_div_pl_metaInfo_inputParm, -606340, takes the next tail.
     */
    public final static String E_div_pl_file_inputParm = "-606330";
    public final static String E_div_pl_file_mandatoryParm = "-606331";
    public final static String E_div_pl_file_view = "-606332";
    public final static String E_div_pl_file_device = "-606333";
    public final static String E_div_pl_file_404 = "-606334";
    public final static String E_div_pl_file_NotRelay = "-606335"; 
    public final static String E_div_pl_file_internalSer = "-706330";
    public final static String E_div_pl_file_down = "-706331";
    public final static String E_div_pl_file_zerolist = "-706332";
    public final static String E_div_pl_file_noplayer = "-706333";
    
    public final static String E_div_pl_metaInfo_inputParm = "-606340";
    
    /**
     * Java names are case-sensitive, so E_div_pL_ and E_div_pl_ are separate prefixes and both
     * compile. These four form the -703320 to -703323 run, apart from the -70632 and -70631 codes
     * of the E_div_pl_ video and music groups.
     */
    public final static String E_div_pL_InternalErr1 = "-703320";
    public final static String E_div_pL_InsufficientMemmory  = "-703321";
    public final static String E_div_pL_OffLine = "-703322";
    public final static String E_div_pL_InternalErr4 = "-703323";

    public final static String E_div_info_internalSer = "-703310";
    /**
     * The video group has eight -60632 codes, ending 0 to 7, then five -70632 codes, ending 0 to
     * 4. The music group below has the same thirteen suffixes in the same order, with tail 31
     * instead of 32, so E_div_pl_video_404 is -606326 and E_div_pl_music_404 is -606316.
     */
    public final static String E_div_pl_video_inputParm = "-606320";
    public final static String E_div_pl_video_mandatoryParm = "-606321";
    public final static String E_div_pl_video_view = "-606322";
    public final static String E_div_pl_video_status = "-606323";
    public final static String E_div_pl_video_items = "-606324";
    public final static String E_div_pl_video_device = "-606325";
    public final static String E_div_pl_video_404 = "-606326";
    public final static String E_div_pl_video_NotRelay = "-606327"; 
    public final static String E_div_pl_video_internalSer = "-706320";
    public final static String E_div_pl_video_idList = "-706321";
    public final static String E_div_pl_video_remote = "-706322";
    public final static String E_div_pl_video_disConn = "-706323";
    public final static String E_div_pl_video_zerolist = "-706324";

    /**
     * Only the fifth character after the minus sign separates each music value from its video
     * counterpart; for example, disConn is -706313 here against -706323 for video.
     */
    public final static String E_div_pl_music_inputParm = "-606310";
    public final static String E_div_pl_music_mandatoryParm = "-606311";
    public final static String E_div_pl_music_view = "-606312";
    public final static String E_div_pl_music_status = "-606313";
    public final static String E_div_pl_music_items = "-606314";
    public final static String E_div_pl_music_device = "-606315";
    public final static String E_div_pl_music_404 = "-606316";
    public final static String E_div_pl_music_NotRelay = "-606317";
    public final static String E_div_pl_music_internalSer = "-706310";
    public final static String E_div_pl_music_idList = "-706311";
    public final static String E_div_pl_music_remote = "-706312";
    public final static String E_div_pl_music_disConn = "-706313";
    public final static String E_div_pl_music_zerolist = "-706314";
    
    /**
     * album, art and genr take tails 34, 36 and 38, each with four -60 codes and one internalSer
     * -70 code. Their _song groups take the next tail, 35, 37 and 39, with two -60 codes and one
     * -70 code each.
     */
    public final static String E_div_md_album_inputParm = "-604340";
    public final static String E_div_md_album_mandatoryParm = "-604341";
    public final static String E_div_md_album_view = "-604342";
    public final static String E_div_md_album_maxItems = "-604343";
    public final static String E_div_md_album_internalSer = "-704340";
    
    public final static String E_div_md_album_song_mandatoryParm = "-604350";
    public final static String E_div_md_album_song_maxItems = "-604351";
    public final static String E_div_md_album_song_internalSer = "-704350";
    /**
     * E_div_md_folder_invalid, -704351, continues the album_song -70435 run right after
     * E_div_md_album_song_internalSer instead of opening a tail of its own.
     */
    public final static String E_div_md_folder_invalid = "-704351";

    public final static String E_div_md_art_inputParm = "-604360";
    public final static String E_div_md_art_mandatoryParm = "-604361";
    public final static String E_div_md_art_view = "-604362";
    public final static String E_div_md_art_maxItems = "-604363";
    public final static String E_div_md_art_internalSer = "-704360";
    
    public final static String E_div_md_art_song_mandatoryParm = "-604370";
    public final static String E_div_md_art_song_maxItems = "-604371";
    public final static String E_div_md_art_song_internalSer = "-704370";
    
    public final static String E_div_md_genr_inputParm = "-604380";
    public final static String E_div_md_genr_mandatoryParm = "-604381";
    public final static String E_div_md_genr_view = "-604382";
    public final static String E_div_md_genr_maxItems = "-604383";
    public final static String E_div_md_genr_internalSer = "-704380";

    public final static String E_div_md_genr_song_mandatoryParm = "-604390";
    public final static String E_div_md_genr_song_maxItems = "-604391";
    public final static String E_div_md_genr_song_internalSer = "-704390";

    /**
     * mandatoryParm is declared before inputParm, but the values keep inputParm at -608390 and
     * mandatoryParm at -608391. Callers see only the values, so the order of the lines has no
     * effect.
     */
    public final static String E_div_md_image_idList_mandatoryParm = "-608391";
    public final static String E_div_md_image_idList_inputParm = "-608390";
    public final static String E_div_md_image_idList_internalSer = "-708390";
    
    /**
     * song idList mirrors image idList with tail 38 in place of 39. Both sit in the -6083 and
     * -7083 runs next to the E_div_AS codes -608370 to -608379.
     */
    public final static String E_div_md_song_idList_mandatoryParm = "-608381";
    public final static String E_div_md_song_idList_inputParm = "-608380";
    public final static String E_div_md_song_idList_internalSer = "-708380";
    
    /**
     * fI pairs -706360 with -606360, which differ only in the character after the minus sign. It
     * shares the -6063 start with the pl and dna groups rather than the -6043 start of the other
     * md groups.
     */
    public final static String E_div_md_fI_internalSer = "-706360";
    public final static String E_div_md_fI_mandatoryParm = "-606360";
    
    /**
     * song, with tail 32, has the same five-code layout as album.
     */
    public final static String E_div_md_song_inputParm = "-604320";
    public final static String E_div_md_song_mandatoryParm = "-604321";
    public final static String E_div_md_song_view = "-604322";
    public final static String E_div_md_song_maxItems = "-604323";
    public final static String E_div_md_song_internalSer = "-704320";

    /**
     * song_D sits one tail above song, at 33: three -60 codes, then nocontent and internalSer at
     * -704331 and -704330, declared in the reverse of their value order. clip_D and image_D below
     * follow the same layout.
     */
    public final static String E_div_md_song_D_inputParm = "-604330";
    public final static String E_div_md_song_D_mandatoryParm = "-604331";
    public final static String E_div_md_song_D_selectedList = "-604332";
    public final static String E_div_md_song_D_nocontent = "-704331";
    public final static String E_div_md_song_D_internalSer = "-704330";

    
    /**
     * listInfo takes 3F, the last letter slot of the -6043 start. The md groups here use the
     * letters A to F in that place: image A, image_D B, clip C, clip_D D, list E and listInfo F.
     */
    public final static String E_div_md_listInfo_inputParm = "-6043F0";
    public final static String E_div_md_listInfo_mandatoryParm = "-6043F1";
    public final static String E_div_md_listInfo_InvaildId = "-6043F2";
    public final static String E_div_md_listInfo_internalSer = "-7043F0";

    
    public final static String E_div_md_clip_inputParm = "-6043C0";
    public final static String E_div_md_clip_mandatoryParm = "-6043C1";
    public final static String E_div_md_clip_view = "-6043C2";
    public final static String E_div_md_clip_maxItems = "-6043C3";
    public final static String E_div_md_clip_internalSer = "-7043C0";

    public final static String E_div_md_clip_D_inputParm = "-6043D0";
    public final static String E_div_md_clip_D_mandatoryParm = "-6043D1";
    public final static String E_div_md_clip_D_selectedList = "-6043D2";
    public final static String E_div_md_clip_D_nocontent = "-7043D1";
    public final static String E_div_md_clip_D_internalSer = "-7043D0";

    /**
     * clip_idList follows the idList layout of song and image, with A in place of a digit:
     * -6083A0, -6083A1 and -7083A0.
     */
    public final static String E_div_md_clip_idList_inputParm = "-6083A0";
    public final static String E_div_md_clip_idList_mandatoryParm = "-6083A1";
    public final static String E_div_md_clip_idList_internalSer = "-7083A0";

    public final static String E_div_md_image_inputParm = "-6043A0";
    public final static String E_div_md_image_mandatoryParm = "-6043A1";
    public final static String E_div_md_image_view = "-6043A2";
    public final static String E_div_md_image_maxItems = "-6043A3";
    public final static String E_div_md_image_internalSer = "-7043A0";

    public final static String E_div_md_image_D_inputParm = "-6043B0";
    public final static String E_div_md_image_D_mandatoryParm = "-6043B1";
    public final static String E_div_md_image_D_selectedList = "-6043B2";
    public final static String E_div_md_image_D_nocontent = "-7043B1";
    public final static String E_div_md_image_D_internalSer = "-7043B0";


    
    /**
     * These five run -708300 to -708304; the next E_div_AS run starts at -708310.
     */
    public final static String E_div_AS_MandatoryParamMissing = "-708300";
    public final static String E_div_AS_NoRenderer = "-708301";
    public final static String E_div_AS_NoItemToPlay = "-708302";
    public final static String E_div_AS_NoItemToDonwload = "-708303";
    public final static String E_div_AS_UnknownException = "-708304";
    
    /**
     * From -708310 the values climb through -708319 to -708320 and on to -708325 using digits
     * only, so the letters A to F never appear in this run. A new code after
     * E_div_AS_SETAVT_DENIED has to be checked against -708331 to -708333 and -708370 to -708376
     * below.
     */
    public final static String E_div_AS_Invalid_Action = "-708310";
    public final static String E_div_AS_Invalid_Args = "-708311";
    public final static String E_div_AS_Action_Failed = "-708312";
    public final static String E_div_AS_Transition_not_available = "-708313";
    public final static String E_div_AS_NoContents = "-708314";
    public final static String E_div_AS_Read_Error = "-708315";
    
    public final static String E_div_AS_Format_not_supported = "-708316";
    public final static String E_div_AS_Transport_locked = "-708317";
    
    public final static String E_div_AS_Seek_not_surpported = "-708318";
    public final static String E_div_AS_Illegal_Seek_Target = "-708319";
    public final static String E_div_AS_Illegal_MIME_Type = "-708320";
    public final static String E_div_AS_Contents_Busy = "-708321";
    public final static String E_div_AS_Resource_not_found = "-708322";
    public final static String E_div_AS_PlaySpeed_not_found = "-708323";
    public final static String E_div_AS_Invalid_Instance_ID = "-708324";
    public final static String E_div_AS_SETAVT_DENIED = "-708325";
    
    /**
     * This run holds -708370 to -708376, three reserved values included.
     */
    public final static String E_div_AS_playTryCatch = "-708370";
    public final static String E_div_AS_IdListReqs = "-708371";
    public final static String E_div_AS_relayReqs = "-708372";
    /**
     * E_div_AS_unknownException differs from E_div_AS_UnknownException above only in the case of
     * one letter, yet holds -708373 rather than -708304. Picking the wrong one still compiles and
     * returns a different code.
     */
    public final static String E_div_AS_unknownException =  "-708373";
    public final static String E_div_AS_reserved1 = "-708374";
    public final static String E_div_AS_reserved2 = "-708375";
    public final static String E_div_AS_reserved3 = "-708376";
    
    /**
     * This run fills -608370 to -608379 exactly once each, though not in declaration order.
     * E_div_AS_InavlidUdn, declared first, holds -608378, and E_div_AS_badParam, declared last,
     * holds -608379.
     */
    public final static String E_div_AS_InavlidUdn = "-608378";
    public final static String E_div_AS_payloadParm = "-608371";
    public final static String E_div_AS_pcloudBadParm = "-608370";
    public final static String E_div_AS_NotCont = "-608372";
    public final static String E_div_AS_peerID = "-608373";
    public final static String E_div_AS_IdListTryCatch = "-608374";
    public final static String E_div_AS_IdListTimeout = "-608375";
    public final static String E_div_AS_relayTimeout = "-608376";
    public final static String E_div_AS_NotRelay = "-608377";
    public final static String E_div_AS_badParam = "-608379";
    
    /**
     * These three are declared in falling order: -708333, -708332, -708331.
     */
    public final static String E_div_AS_NetworkIoExcpetion = "-708333";
    public final static String E_div_AS_Download_SessionNotFound = "-708332";
    public final static String E_div_AS_Download_UnknownEx = "-708331";
    
    /**
     * The dna codes use -606370 to -606380 for the first eleven and -606390 for E_div_dna_JsonObj.
     * E_div_dna_get_Ssid, -606380, and E_div_dna_turn_Ex, -706380, differ only in the character
     * after the minus sign.
     */
    public final static String E_div_dna_mandatoryParm1 = "-606370";
    public final static String E_div_dna_mandatoryParm2 = "-606371";
    public final static String E_div_dna_mandatoryParm3 = "-606372";
    public final static String E_div_dna_mandatoryParm4 = "-606373";
    public final static String E_div_dna_mandatoryParm5 = "-606374";
    public final static String E_div_dna_optionParm1 = "-606375";
    public final static String E_div_dna_jsonobj_Ex = "-606376";
    public final static String E_div_dna_signout = "-606377";
    public final static String E_div_dna_cTabMtime = "-606378";
    public final static String E_div_dna_duplicatedDownload = "-606379";
    public final static String E_div_dna_get_Ssid = "-606380";
    /**
     * The -70638 and -70639 codes leave -706382 and -706384 to -706387 unheld in this class.
     */
    public final static String E_div_dna_turn_Ex = "-706380";
    public final static String E_div_dna_internal_Ex = "-706381";
    public final static String E_div_dna_get_NoJson = "-706383";
    public final static String E_div_dna_cancel_DelSsId = "-706388";
    public final static String E_div_dna_cancel_SsIdEx = "-706389";
    public final static String E_div_dna_StopThread = "-706390";
    public final static String E_div_dna_DelSsId = "-706391";
    public final static String E_div_dna_DelSsId_Ex = "-706392";
    public final static String E_div_dna_JsonObj = "-606390";
    /**
     * After the digit-only -60637 run, these five switch to letters under -70637, A to E. No value
     * from -706370 to -706379 is held in this class, so these stand alone under that start.
     */
    public final static String E_div_dna_IOEx = "-70637A";
    public final static String E_div_dna_IOEx_Interrupted = "-70637B";
    public final static String E_div_dna_reserved1 = "-70637C";
    public final static String E_div_dna_reserved2 = "-70637D";
    public final static String E_div_dna_noplayer = "-70637E";
    
    
    /**
     * The fwd group climbs from -709310. After -709319 it continues both as -709320 to -709325
     * and, for E_fwd_delete_Ex, as -70931A, so a new code must be checked against each kind of
     * next value.
     */
    public final static String E_fwd_get_Entity = "-709310";
    public final static String E_fwd_get_Relay = "-709311";
    public final static String E_fwd_get_Ex = "-709312";
    public final static String E_fwd_post_Relay = "-709313";
    public final static String E_fwd_post_Ex = "-709314";
    public final static String E_fwd_head_Relay = "-709315";
    public final static String E_fwd_head_Ex = "-709316";
    public final static String E_fwd_put_Relay = "-709317";
    public final static String E_fwd_put_Ex = "-709318";
    public final static String E_fwd_delete_Relay = "-709319";
    /**
     * The four InterruptedException codes cover get, post, head and delete at -709320 to -709323.
     * put has Relay and Ex codes but no InterruptedException code here.
     */
    public final static String E_fwd_get_InterruptedException = "-709320";
    public final static String E_fwd_post_InterruptedException = "-709321";
    public final static String E_fwd_head_InterruptedException = "-709322";
    public final static String E_fwd_delete_InterruptedException = "-709323";
    public final static String E_fwd_reserved5 = "-709324";
    public final static String E_fwd_reserved6 = "-709325";
    
    public final static String E_fwd_delete_Ex = "-70931A";
    
    /**
     * The E_tf_fwd_ul codes and two E_tf_ul codes share the -70A313 to -70A31C run. E_tf_ul_Body,
     * -60A314, matches E_tf_fwd_ul_JsonObj, -70A314, in all but the character after the minus
     * sign.
     */
    public final static String E_tf_fwd_ul_Sender_Sid = "-70A313";
    public final static String E_tf_ul_Body = "-60A314";
    public final static String E_tf_fwd_ul_JsonObj = "-70A314";
    public final static String E_tf_fwd_ul_SignOut = "-70A315";
    public final static String E_tf_fwd_ul_Response = "-70A316";
    public final static String E_tf_fwd_ul_Relay = "-70A317";
    public final static String E_tf_fwd_ul_Url = "-70A318";
    public final static String E_tf_fwd_ul_IOEx = "-70A319";
    public final static String E_tf_fwd_ul_Ex = "-70A31A";
    /**
     * E_tf_ul_OpenConnect_Ex, -70A31B, and E_tf_ul_OpenConnect, -70A312 below, have similar names
     * but distinct values, so one cannot stand in for the other.
     */
    public final static String E_tf_ul_OpenConnect_Ex= "-70A31B";
    public final static String E_tf_ul_aba_nosave= "-70A31C";
    
    /**
     * The resume codes hold -70A341, -70A343 and -70A345 to -70A348. No constant in this class
     * holds -70A342 or -70A344, and -70A349 onward belong to E_DU_tf_ul_ss_ssid.
     */
    public final static String E_tf_fwd_resume_Sender_Sid = "-70A341";
    public final static String E_tf_fwd_resume_Response = "-70A343";
    public final static String E_tf_fwd_resume_clientEx = "-70A345";
    public final static String E_tf_fwd_resume_JsonObj = "-70A346";
    public final static String E_tf_fwd_resume_IOEx = "-70A347";
    public final static String E_tf_fwd_resume_Ex = "-70A348";
    
    /**
     * Together with the values above, the E_tf_ul group covers -60A310, -60A311, -60A314 to
     * -60A317 and -70A310 to -70A312.
     */
    public final static String E_tf_ul_SignOut = "-70A311";
    public final static String E_tf_ul_Unknown = "-60A310";
    public final static String E_tf_ul_mandatoryQueryParam = "-60A311";
    public final static String E_tf_ul_Relay = "-60A315";
    public final static String E_tf_ul_NotList = "-60A316";
    public final static String E_tf_ul_ManyList = "-60A317";
    public final static String E_tf_ul_Ex = "-70A310";
    public final static String E_tf_ul_OpenConnect = "-70A312";

    /**
     * ss and ss_all share one layout, with tails 32 and 33: NoId ends in 0, Ex in 1 and BadStatus
     * in 2. Each is declared with BadStatus before Ex.
     */
    public final static String E_tf_ul_ss_NoId = "-70A320";
    public final static String E_tf_ul_ss_BadStatus = "-70A322";
    public final static String E_tf_ul_ss_Ex = "-70A321";

    public final static String E_tf_ul_ss_all_NoId = "-70A330";
    public final static String E_tf_ul_ss_all_BadStatus = "-70A332";
    public final static String E_tf_ul_ss_all_Ex = "-70A331";
    
    /**
     * file and ssInfo follow one layout, with tails 35 and 36: Unknown ends in 0 and session in 1
     * among the -60 codes, and the lone Ex code starts -70. file adds NoFile at -60A352.
     */
    public final static String E_tf_ul_ss_ssid_file_session = "-60A351";
    public final static String E_tf_ul_ss_ssid_file_Unknown = "-60A350";
    public final static String E_tf_ul_ss_ssid_file_Ex = "-70A350";
    public final static String E_tf_ul_ss_ssid_file_NoFile = "-60A352";
    
    public final static String E_tf_ul_ss_ssid_ssInfo_session = "-60A361";
    public final static String E_tf_ul_ss_ssid_ssInfo_Unknown = "-60A360";
    public final static String E_tf_ul_ss_ssid_ssInfo_Ex = "-70A360";

    /**
     * ParseReq, -60A370, shares the -60A37 start with E_tf_sv_ss_ssid_Resume, -60A371, declared
     * below.
     */
    public final static String E_tf_sv_ss_ParseReq = "-60A370";
    
    public final static String E_tf_sv_ss_ssid_Unknown = "-60A390";
    public final static String E_tf_sv_ss_ssid_session = "-60A391";
    public final static String E_tf_sv_ss_ssid_Ex = "-70A390";
    public final static String E_tf_sv_ss_ssid_Resume = "-60A371";
    public final static String E_tf_sv_ss_ssid_SessionId = "-60A392";
    public final static String E_tf_sv_ss_ssid_session_NoFile = "-60A393";
	/**
	 * E_tf_sv_ss_ssid_session_del holds -60A362. That value falls under the -60A36 start used by
	 * the ssInfo codes above, not the -60A39 start of the other E_tf_sv_ss_ssid codes.
	 */
	public final static String E_tf_sv_ss_ssid_session_del = "-60A362";
    public final static String E_tf_sv_ss_Ex = "-70A370";

    /**
     * With E_tf_sv_ss_Ex at -70A370, these five fill -70A371 to -70A375, three of them reserved.
     */
    public final static String E_tf_sv_ss_DiskFull = "-70A371";
    public final static String E_tf_sv_ss_MandatoryParamMissing =  "-70A372";
    public final static String E_tf_sv_ss_Reserved1 = "-70A373";
    public final static String E_tf_sv_ss_Reserved2 = "-70A374";
    public final static String E_tf_sv_ss_Reserved3 = "-70A375";
    

    /**
     * The exSev codes all begin -80B3 and are spread over the tails 30, 31, 33 to 37 and 3C.
     * Within a tail the values are not always in declaration order, as the download codes below
     * show.
     */
    public final static String E_exSev_query = "-80B300";
    public final static String E_exSev_header_token = "-80B301";
    public final static String E_exSev_peerID = "-80B302";
    
    
    
    public final static String E_exSev_JSONError1 = "-80B303";
    public final static String E_exSev_JSONExError = "-80B304";
    public final static String E_exSev_JSONCmdError = "-80B305";
    
    public final static String E_exSev_JSONError2 = "-80B306";
    
    public final static String E_exSev_UploadFileNotFound = "-80B307";
    
    public final static String E_exSev_FileBeanError = "-80B308";
    
    public final static String E_exSev_UploadFileError2 = "-80B309";
    
    /**
     * DownExError, -80B315, is declared before DownFileBeanError, -80B314, and DownFilesize,
     * -80B311. The DownParam codes below hold -80B30E to -80B310, -80B312 and -80B313, so the
     * values -80B30E through -80B315 are shared out across both blocks.
     */
    public final static String E_exSev_DownExError = "-80B315";
    public final static String E_exSev_DownFileBeanError = "-80B314";
    public final static String E_exSev_DownFilesize = "-80B311";
    
    public final static String E_exSev_StartTransmitExError = "-80B30A";
   
    public final static String E_exSev_GetUploadParamExError1 = "-80B30B";
    public final static String E_exSev_GetUploadParamExError2 = "-80B30C";
    public final static String E_exSev_GetUploadParamError = "-80B30D";
    
    public final static String E_exSev_DownParamError1 = "-80B30E";
    public final static String E_exSev_DownParamError1Ex = "-80B30F";
    public final static String E_exSev_DownParamError2 = "-80B310";
    public final static String E_exSev_DownParamError3 = "-80B312";
    public final static String E_exSev_DownParamError4 = "-80B313";
    
    /**
     * Names and values are paired out of order: E_exSev_pl_Param1 is -80B340, Param2 is -80B342
     * and FileError1 is -80B341. The nine values fill -80B340 to -80B348 once each.
     */
    public final static String E_exSev_pl_Param1 = "-80B340";
    public final static String E_exSev_pl_Ex1 = "-80B343";
    public final static String E_exSev_pl_Param2 = "-80B342";
    public final static String E_exSev_pl_Ex2 = "-80B345";
    public final static String E_exSev_pl_Param3 = "-80B344";
    public final static String E_exSev_pl_FileError1 = "-80B341";
    public final static String E_exSev_pl_Param4 = "-80B346";
    public final static String E_exSev_pl_FileError2 = "-80B347";
    public final static String E_exSev_pl_FileError3 = "-80B348";
    
    public final static String E_exSev_ex_Param1 = "-80B330";
    public final static String E_exSev_ex_Param2 = "-80B331";
   
    public final static String E_exSev_ex_PeerID = "-80B332";
    
    public final static String E_exSev_ex_XMLEx1 = "-80B333";
    public final static String E_exSev_ex_2BoxEx1 = "-80B334";
    /**
     * The 3Box codes, declared after the -80B33 ones, take -80B316 to -80B31A. ManyList and
     * ManySession continue at -80B31B and -80B31C.
     */
    public final static String E_exSev_3BoxEx1 = "-80B316";
    public final static String E_exSev_3BoxEx2 = "-80B318";
    public final static String E_exSev_3BoxEx3 = "-80B319";
    public final static String E_exSev_3BoxJSONEx1 = "-80B31A";
    public final static String E_exSev_3BoxNoContents = "-80B317";
    public final static String E_exSev_ManyList = "-80B31B";
    public final static String E_exSev_ManySession = "-80B31C";

    /**
     * The Auth codes take -80B350 to -80B35D in declaration order, one step per line. Ph follows
     * at -80B360 to -80B363 and SS at -80B370 to -80B373.
     */
    public final static String E_exSev_Auth_TokenError1 = "-80B350";
    public final static String E_exSev_Auth_TokenExError1 = "-80B351";
    
    public final static String E_exSev_Auth_BASEError1 = "-80B352";
    
    public final static String E_exSev_Auth_SigError1 = "-80B353";
    
    public final static String E_exSev_Auth_XML_NULL = "-80B354";
    
    public final static String E_exSev_Auth_XMLError2 = "-80B355";
    
    public final static String E_exSev_Auth_TokenExpried = "-80B356";
    
    public final static String E_exSev_Auth_XML_PARSINGERR = "-80B357";
    
    public final static String E_exSev_Auth_FileNotFound = "-80B358";
    
    public final static String E_exSev_Auth_EX1 = "-80B359";
    
    public final static String E_exSev_Auth_URLError1 = "-80B35A";
    
    public final static String E_exSev_Auth_GetEx1 = "-80B35B";
    
    public final static String E_exSev_Auth_XMLError5 = "-80B35C";
    
    public final static String E_exSev_Auth_IOException = "-80B35D";
    
    
    public final static String E_exSev_Ph_TokenEx1 = "-80B360";
    
    public final static String E_exSev_Ph_TokenError1 = "-80B361";
    
    public final static String E_exSev_Ph_GetError1 = "-80B362";
    
    public final static String E_exSev_Ph_GetExError1 = "-80B363";
    
    
    
    public final static String E_exSev_SS_Error1 = "-80B370";
    public final static String E_exSev_SS_Error2 = "-80B371";
    public final static String E_exSev_SS_Error3 = "-80B372";
    public final static String E_exSev_SS_Error4 = "-80B373";
    
    /**
     * copyLink_Err and alreadySessionStop take -80B3C0 and -80B3C1, apart from the other exSev
     * tails.
     */
    public final static String E_exSev_copyLink_Err = "-80B3C0";
    
    public final static String E_exSev_alreadySessionStop = "-80B3C1";
    
    /**
     * E_exSev_SP_NoErrorCode, -800022, sits between StopCode34 at -800021 and E_exSev_UserSttop at
     * -800023. A range check over -800000 to -800023 therefore takes it in as well.
     */
    public final static String E_exSev_SP_NoErrorCode = "-800022";
 
    
    /**
     * Each StopCode value is one step above the previous, counting through the digits 0 to 9 and
     * then A to F before the next carry. StopCode10 is -800009, StopCode11 is -80000A, StopCode16
     * is -80000F and StopCode17 is -800010, so StopCode34 ends at -800021.
     */
    public final static String E_exSev_StopCode1 = "-800000";
    public final static String E_exSev_StopCode2 = "-800001";
    public final static String E_exSev_StopCode3 = "-800002";
    public final static String E_exSev_StopCode4 = "-800003";
    public final static String E_exSev_StopCode5 = "-800004";
    public final static String E_exSev_StopCode6 = "-800005";
    public final static String E_exSev_StopCode7 = "-800006";
    public final static String E_exSev_StopCode8 = "-800007";
    public final static String E_exSev_StopCode9 = "-800008";
    public final static String E_exSev_StopCode10= "-800009";
    
    
    public final static String E_exSev_StopCode11= "-80000A";
    public final static String E_exSev_StopCode12= "-80000B";
    public final static String E_exSev_StopCode13= "-80000C";
    public final static String E_exSev_StopCode14= "-80000D";
    public final static String E_exSev_StopCode15= "-80000E";
    public final static String E_exSev_StopCode16= "-80000F";
    public final static String E_exSev_StopCode17= "-800010";
    public final static String E_exSev_StopCode18= "-800011";
    public final static String E_exSev_StopCode19= "-800012";
    public final static String E_exSev_StopCode20= "-800013";
    
    public final static String E_exSev_StopCode21= "-800014";
    public final static String E_exSev_StopCode22= "-800015";
    public final static String E_exSev_StopCode23= "-800016";
    public final static String E_exSev_StopCode24= "-800017";
    public final static String E_exSev_StopCode25= "-800018";
    public final static String E_exSev_StopCode26= "-800019";
    public final static String E_exSev_StopCode27= "-80001A";
    public final static String E_exSev_StopCode28= "-80001B";
    public final static String E_exSev_StopCode29= "-80001C";
    public final static String E_exSev_StopCode30= "-80001D";
    
    
    public final static String E_exSev_StopCode31= "-80001E";
    public final static String E_exSev_StopCode32= "-80001F";
    public final static String E_exSev_StopCode33= "-800020";
    public final static String E_exSev_StopCode34= "-800021";
    public final static String E_exSev_UserSttop= "-800023";
    
    
    /**
     * The E_U_div_con codes take -602320 to -602322 and -702320 to -702321, one tail above the
     * E_P_div_con codes, which use tail 31.
     */
    public final static String E_U_div_con_Param1 = "-602320";
    public final static String E_U_div_con_Param2 = "-602321";
    public final static String E_U_div_con_Param3 = "-602322";
    public final static String E_U_div_con_InternalErr1 = "-702320";
    public final static String E_U_div_con_InternalErr2 = "-702321";
    
    
    /**
     * The six E_P_div_con Param codes run -602310 to -602315. Their InternalErr partners, declared
     * after the language codes, run -702310 to -702313.
     */
    public final static String E_P_div_con_Param0 = "-602310";
    public final static String E_P_div_con_Param1 = "-602311";
    public final static String E_P_div_con_Param2 = "-602312";
    public final static String E_P_div_con_Param3 = "-602313";
    public final static String E_P_div_con_Param4 = "-602314";
    public final static String E_P_div_con_Param5 = "-602315";
    
    /**
     * All five put_Lang codes, Ex included, start -60132 and end 0 to 4; none starts -70.
     */
    public final static String E_P_div_put_Lang_Json = "-601320";
    public final static String E_P_div_put_Lang_Null = "-601321";
    public final static String E_P_div_put_Lang_Support = "-601322";
    public final static String E_P_div_put_Lang_Format = "-601323";
    public final static String E_P_div_put_Lang_Ex = "-601324";
    
    
    
    public final static String E_P_div_con_InternalErr1 = "-702310";
    public final static String E_P_div_con_InternalErr2 = "-702311";
    public final static String E_P_div_con_InternalErr3 = "-702312";
    public final static String E_P_div_con_InternalErr4 = "-702313";
    
    
    /**
     * The two Reg codes are declared put first, -601311, then post, -601310, the reverse of their
     * value order.
     */
    public final static String E_P_div_Reg_put_Unsupport = "-601311";
    public final static String E_P_div_Reg_post_Unsupport = "-601310";
    
    
    /**
     * All D2D codes start -9105. After -910519 the run carries on both as -910520 to -910526 and
     * as -91051A to -91051F, so a new value must be checked against both.
     */
    public final static String E_D2D_PAUSEUnknown = "-910510";
    public final static String E_D2D_PAUSE = "-910511";
    public final static String E_D2D_SocketConnect = "-910512";
    public final static String E_D2D_relay = "-910513";
    public final static String E_D2D_Done = "-910514";
    public final static String E_D2D_rdSockClose = "-910515";
    
    public final static String E_D2D_rdSocketIO = "-910516";
    public final static String E_D2D_rdETC = "-910517";
    public final static String E_D2D_rdOffline = "-910518";
    public final static String E_D2D_wrSockClose = "-910519";
    
    public final static String E_D2D_RdByte = "-910520";
    public final static String E_D2D_ZeroFile = "-910521";
    public final static String E_D2D_InternalServer = "-910522";
    public final static String E_D2D_BadReq = "-910523";
    public final static String E_D2D_Cancel = "-910524";
    
    public final static String E_D2D_resumeErr1 = "-910525";
    public final static String E_D2D_resume_BadReq = "-910526";
    
    public final static String E_D2D_wrSocketIO = "-91051A";
    public final static String E_D2D_wrETC = "-91051B";
    public final static String E_D2D_TIMEOUTUnknown = "-91051C";
    public final static String E_D2D_D2DTO = "-91051D";
    public final static String E_D2D_FILEOPERATIONUnknown = "-91051E";
    public final static String E_D2D_badByte = "-91051F";
    
    
    
    /**
     * logUl takes -940500 to -940502, the only codes here that start -94.
     */
    public final static String E_logUl_fail = "-940500";
    public final static String E_logUl_timeout = "-940501";
    public final static String E_logUl_Unknown = "-940502";
    

}
