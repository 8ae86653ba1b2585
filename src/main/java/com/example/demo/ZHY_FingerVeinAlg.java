package com.example.demo;

/**
 * JNI binds each native method by a symbol built from package, class and method name, with "_"
 * written as "_1". For example, ZHY_FV_Init becomes
 * Java_com_example_demo_ZHY_1FingerVeinAlg_ZHY_1FV_1Init. Renaming or moving this class breaks
 * linking unless the library registers its methods itself. Results come back through one-element
 * arrays because Java cannot pass primitives by reference.
 */
public class ZHY_FingerVeinAlg
{
	/**
	 * Runs once, when the class is first used, before any native method can be called.
	 */
	static
	{
		// On Android this loads libzhy_fv316.so. If it is missing, UnsatisfiedLinkError is thrown,
		// and later uses of the class fail with NoClassDefFoundError.
		System.loadLibrary("zhy_fv316");
	}
	

	/** 
     * 功能：判断图像是否能进入录入环节。主要包含：曝光，异物，指数。
     * summary : assess the finger vein image quality.
     * 输入：
     *	image： 原始灰度图;
     *	width： 图像宽度;  
     *	height：图像高度;
     *	overExposePercent：图像过曝占比（在0~0.5之间）;
     * 	overDarkPercent：图像过暗占比（在0~0.5之间）;
     * 返回：  	
     * 	S_FVFLAG_SUCESS	 (0) ：      进入录入环节；
     * 错误码：
     * 	图像数量异常		(-1000);
     * 	图像大小不正确		(-1001);
     * 	采集区域有异物 		(2001) ；
	 * 	图像曝光过度 		(2002) ；
	 * 	图像曝光过暗		(2003) ；
     */
	public static native int ZHY_FV_QualityAssess(int[] image,int width,int height,float overExposePercent,float overDarkPercent);
	
	
	
	/** 
     * 功能：初始化.
     * summary : init algorithm.
     * 输入：
     * 返回值：
     *   	S_FVFLAG_SUCESS (0)：成功；标记位说明；
     *   	S_FVFLAG_INVALID		(-1)  ：未找到有效静脉区域
     *   	S_FVFLAG_OVEREXPOSE		( 1)  ：图像过分曝光 
     *   	S_FVFLAG_OVERDARK		( 2)  ：图像过分过暗 
     *   	S_FVFLAG_INITFAIL		( 4)  ：算法初始化失败 
     *   	S_FVFLAG_WARNING		( 8)  ：有告警，结果未必可信 
     */
	public static native int ZHY_FV_Init();
	
	
	
	/** 
     * 功能：识别引擎录入接口
     * summary : enroll the same finger's 1~3 vein images.
     * 输入：
     * 输出：
     * 返回值：
     * 	S_FVFLAG_SUCESS (0)：此响应指令执行成功；
     * 	S_FVFLAG_INVALID (-1)  ：此响应指令未执行；
     * 错误码：
     *  输入图像数量错误（1-3）	(-1000);
     *  图像大小不正确			(-1001);
     * 返回映像文件中的特征数量。
     * 
     */
	public static native int ZHY_FV_Enroll(int[] image1,int[] image2,int[] image3,int width,int height,byte[] features);
	
	
	
	/** 
     * 功能：识别引擎比对接口
     * summary : match to get a matching score and the finger recognition result..
     * 输入的图像数量对于比对没有影响，只有录入时有影响。
     * 输出：
     * matchingScore ：比对分数。
     * 返回值：
     * 	S_FVFLAG_SUCESS (0)：比对成功；
     * 	S_FVFLAG_INVALID (-1)  ：比对失败；
     * 	
     * 错误码：
     * 输入图像数量错误（0）	(-1000); 
     * 图像大小不正确			(-1001); 
     * 录入异常				(-1002);
     */
	public static native int ZHY_FV_Match(int[] image,int width,int height,byte[] features,float[] matchingScore);
	
	
	
	/** 
     * 功能：在指纹库返回识别分数最高的id和对应分数
     * summary : match to get a matching score and the finger recognition result..
     * 
     * 输出：<br>
     * id ：用户指纹序号
     * matchingScore ：比对分数。
     * 返回值：
     * 	S_FVFLAG_SUCESS (0)：比对成功；
     * 	S_FVFLAG_INVALID (-1)  ：比对失败；
     * 	
     * 错误码：
     * 输入图像数量错误（0）	(-1000); 
     * 图像大小不正确			(-1001); 
     * 录入异常				(-1002);
     */
	public static native int ZHY_FV_Index(byte[] features,int num, int[] image,int width,int height,int[] id,float[] matchingScore);
	
	
	
	/** 
     * ： 提取比对特征.
     * summary : extract matching feature to see if it is valid and compare the calculating time.
     * 
     * 输出：
     * matchingFeatures：比对特征， 异常则为空；
     * 
     * 返回值：
     *   	S_FVFLAG_SUCESS			( 0) ：比对特征提取成功
     *   	S_FVFLAG_INVALID		(-1) ：未找到有效静脉区域
     *   	S_FVFLAG_OVEREXPOSE		( 1) ：图像过分曝光 
     *   	S_FVFLAG_OVERDARK		( 2) ：图像过分过暗 
     *   	S_FVFLAG_INITFAIL		( 4) ：算法初始化失败 
     *   	S_FVFLAG_WARNING		( 8) ：有告警，结果未必可信 
     *   	
     * matchingFeatures 为空时的错误码：
     * 图像大小不正确					(-1001);
     */
	public static native int ZHY_FV_ExtractMatchFeature(int[] image,int width,int height,byte[] matchingFeatures);
	
	
	
	/** 
     * ： 特征比对.
     * summary : match to get a matching score and the finger recognition result..
     * 
     * 输出：
     * matchingScore：比对分数。
     * 
     * 返回值：
     *   	0 ：比对成功；
     *   	S_FVFLAG_INVALID ： 静脉异常(标记)
     *   	
     * matchingScore 错误码：
     * 网络不正常							(-1000); 
     * 录入特征或者比对特征数据有异常		(-1002);
     */
	public native static int ZHY_FV_MatchFeature(byte[] model,byte[] matchingFeatures,float[] matchingScore);
	
	
	/** 
     * 功能：识别引擎比对接口,允许注册多个指纹模板。 
     * summary : index to get best matching score and finger id from multi-store index feature file .
     * 
     * 输入：
     * 	multiFingers：一个或多个用户的特征文件内容
     * 	numOfFingers: 特征文件内用户数量
     * 	matchingFeatures: 一个用户一个指静脉的比对特征。
     * 输出：
     * 	id: in-store id(from 1 to 2000)；最包含用户手指号码，比如第一个用户的大拇指为1。
     * 	matchingScore: 返回最大相似度的分数
     * 返回值：
     * 		S_FVFLAG_SUCESS (0)：比对成功；
     * 		S_FVFLAG_INVALID (-1)  ：比对异常（有校验值）；
     * 	
     * matchingScore 错误码：
     * 网络不正常							(-1000); 
     * 录入特征或者比对特征数据有异常		(-1002);
     */
	public static native int ZHY_FV_IndexFeature(byte[] multiFingers,int numOfFingers,byte[] matchingFeatures,int[] id,float[] matchingScore);
	

	/** 
     * 功能：释放算法所有空间
     * summary : release the algorithm resource.
     * 输入：
     *    无
     * 输出：
     *    NULL
     * 返回值：
     *    RET_RESULT：	释放成功
     *    
     */
	public static native int ZHY_FV_Release();
	
}
