/*
 * Wraps a speech recognition SDK engine for streaming recognition from the device recorder,
 * turning its listener messages into map-based callbacks. A caller builds it with a Context, calls
 * configure or initEngine to create and set up the engine, then calls startRecognition and
 * stopRecognition, and finally release. The engine handle, its id and the initialized and running
 * flags are shared across the methods. initialized gates startRecognition, and running gates
 * start, stop, release and sendAudio. Engine messages arrive in onSpeechMessage, which routes
 * results through parseResultJson to onPartialResult, onFinalResult or onError.
 */
package com.galrilin.app

import android.app.Application
import android.content.Context
import com.bytedance.speech.speechengine.SpeechEngine
import com.bytedance.speech.speechengine.SpeechEngineGenerator
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The class is its own SpeechListener and is registered on the engine only after initEngine
 * succeeds, so results and state changes reach it through onSpeechMessage.
 */
class VolcengineSpeechEngine(private val context: Context) : SpeechEngine.SpeechListener {
    /**
     * Null until initEngine fetches the instance, and null again after release; every directive
     * sender reaches the engine through a safe call on it.
     */
    private var engine: SpeechEngine? = null
    /**
     * Holds the id returned by createEngine, which is passed to every engine call; release does
     * not reset it.
     */
    private var engineId: Long = 0
    private var initialized: Boolean = false
    /**
     * Set by startRecognition and cleared by stopRecognition, by a failed start, and by
     * handleEngineStopped when the engine reports that it stopped.
     */
    private var running: Boolean = false


    /**
     * Both result callbacks receive the map built by parseResultJson: "text" and "reqId" when
     * present, or only "error" when parsing failed.
     */
    var onPartialResult: ((Map<String, Any>) -> Unit)? = null
    var onFinalResult: ((Map<String, Any>) -> Unit)? = null
    var onError: ((SpeechError) -> Unit)? = null


    /**
     * 释放：停止正在进行的识别，销毁引擎并重置初始化状态
     */
    fun release() {
        // Any exception from stopping or destroying is caught and only logged, so initEngine can
        // call release before it creates a new engine. When engine is still null, the destroy step
        // is skipped, so release can run before the first initEngine or twice in a row.
        try {
            // 停止识别
            if (running) {
                stopRecognition()
            }

            // 销毁引擎
            engine?.destroyEngine(engineId)
            engine = null

            // 重置状态
            initialized = false

            println("[Kotlin] 关闭火山引擎大模型流式语音识别")
        } catch (e: Exception) {
            println("[Kotlin] 关闭火山引擎语音识别时出错: ${e.message}")
        }
    }

    /**
     * 发送清空会话指令
     */
    fun clearSession() {
        // Does nothing while engine is null, that is, before initEngine has run or after release.
        // The same applies to the other directive senders.
        engine?.sendDirective(engineId, 1100, "")
    }

    /**
     * 配置方法，接收一个Map参数包含所有配置
     */
    fun configure(config: Map<String, Any>) {
        // 提取各个参数
        val identity = config["identity"] as? Map<String, Any?>
        // Both maps are optional. When a key is absent or holds another type, the cast yields
        // null, and every value read from that map falls back to its default below.
        val asrConfig = config["asr_config"] as? Map<String, Any?>

        // 提取identity参数
        val appId = identity?.get("app_id") as? String ?: ""
        // Missing identity strings become empty strings and uid becomes "default_user". deviceId
        // stays null here, and initEngine also skips it when it is empty.
        val appToken = identity?.get("app_token") as? String ?: ""
        val resourceId = identity?.get("resource_id") as? String ?: ""
        val uid = identity?.get("uid") as? String ?: "default_user"
        val deviceId = identity?.get("device_id") as? String

        // 提取asr_config参数
        val asrLanguage = asrConfig?.get("asr_language") as? String
        // resultType defaults to "single" here, so configure always passes a result type even
        // though initEngine accepts null.
        val resultType = asrConfig?.get("result_type") as? String ?: "single"
        val enableDdc = asrConfig?.get("enable_ddc") as? Boolean
        val enableItn = asrConfig?.get("enable_itn") as? Boolean
        val enablePunc = asrConfig?.get("enable_punc") as? Boolean
        val showUtterances = asrConfig?.get("show_utterances") as? Boolean

        // VAD参数 - 注意类型转换
        val vadStartSilence = (asrConfig?.get("vad_start_silence") as? Number)?.toInt()
        // These casts accept any Number and truncate it with toInt, so 800, 800L and 800.9 all
        // become 800. A numeric string is not a Number and gives null.
        val vadEndSilence = (asrConfig?.get("vad_end_silence") as? Number)?.toInt()
        val maxSpeechDuration = (asrConfig?.get("max_speech_duration") as? Number)?.toInt()
        val vadSegmentDuration = (asrConfig?.get("vad_segment_duration") as? Number)?.toInt()
        val endWindowSize = (asrConfig?.get("end_window_size") as? Number)?.toInt()
        val forceToSpeechTime = (asrConfig?.get("force_to_speech_time") as? Number)?.toInt()

        // 提取大模型相关参数
        val isBigModel = asrConfig?.get("isbigmodel") as? Boolean ?: false

        // 处理大模型参数Map
        val bigModelParams = if (isBigModel) {
            // Only entries with a String key and a non-null value survive; for example {"a": 1,
            // "b": null, 3: "x"} becomes {"a": 1}. A map with no usable entries still yields an
            // empty map, not null.
            val params = mutableMapOf<String, Any>()

            // 从asr_config中尝试获取更多大模型参数
            val bigModelParamsMap = asrConfig?.get("big_model_params") as? Map<*, *>
            bigModelParamsMap?.forEach { (key, value) ->
                if (key is String && value != null) {
                    params[key] = value
                }
            }

            params
        } else {
            null // 普通模型不使用这些参数
        }

        // 调用原有的初始化方法
        println("[Kotlin] 初始化火山引擎大模型流式识别引擎---: ${vadSegmentDuration}, ${endWindowSize}, ${forceToSpeechTime}")
        println("vad_start_silence: ${vadStartSilence}, vad_end_silence: ${vadEndSilence}, max_speech_duration: ${maxSpeechDuration}")
        // isBigModel defaults to false here, while initEngine defaults bigModel to true, so a
        // config without "isbigmodel" selects the non-big-model URI. showVolume is not passed, so
        // configure never sets the volume option.
        initEngine(
            appId = appId,
            appToken = appToken,
            resourceId = resourceId,
            uid = uid,
            deviceId = deviceId,
            asrLanguage = asrLanguage,
            resultType = resultType,
            enableDdc = enableDdc,
            enableItn = enableItn,
            enablePunc = enablePunc,
            showUtterances = showUtterances,
            vadStartSilence = vadStartSilence,
            vadEndSilence = vadEndSilence,
            maxSpeechDuration = maxSpeechDuration,
            vadSegmentDuration = vadSegmentDuration,
            endWindowSize = endWindowSize,
            forceToSpeechTime = forceToSpeechTime,
            bigModel = isBigModel,
            bigModelParams = bigModelParams
        )
    }


    /**
     * 初始化火山引擎大模型流式识别引擎
     *
     * @param appId 应用ID
     * @param appToken 应用令牌
     * @param resourceId 资源ID
     * @param uid 用户ID
     * @param deviceId 设备ID (可选)
     * @param asrLanguage 语言 (可选)
     * @param resultType 结果类型 (可选)
     * @param enableDdc 是否开启 DDC (可选)
     * @param enableItn 是否开启 ITN (可选)
     * @param enablePunc 是否开启标点符号 (可选)
     * @param showUtterances 是否输出分句信息 (可选)
     * @param vadStartSilence VAD 句首静音时长 (可选)
     * @param vadEndSilence VAD 句尾静音时长 (可选)
     * @param maxSpeechDuration 最大语音时长 (可选)
     * @param vadSegmentDuration 大模型参数 vad_segment_duration (可选)
     * @param endWindowSize 大模型参数 end_window_size (可选)
     * @param forceToSpeechTime 大模型参数 force_to_speech_time (可选)
     * @param bigModel 是否初始化大模型 (可选，默认true)
     * @param bigModelParams 大模型的其他参数 (可选)
     * @param showVolume 是否展示音量 (可选)
     */


    fun initEngine(
        appId: String,
        appToken: String,
        resourceId: String,
        uid: String,
        deviceId: String? = null,
        asrLanguage: String? = null,
        resultType: String? = null,
        enableDdc: Boolean? = null,
        enableItn: Boolean? = null,
        enablePunc: Boolean? = null,
        showUtterances: Boolean? = null,
        vadStartSilence: Int? = null,
        vadEndSilence: Int? = null,
        maxSpeechDuration: Int? = null,
        vadSegmentDuration: Int? = null,
        endWindowSize: Int? = null,
        forceToSpeechTime: Int? = null,
        bigModel: Boolean = true,
        bigModelParams: Map<String, Any>? = null,
        showVolume: Boolean? = null
    ) {
        // The environment is prepared before release. The cast of applicationContext to
        // Application throws ClassCastException when it is not one.
        println("[Kotlin] 初始化火山引擎大模型流式识别引擎")
        println("vadStartSilence: $vadStartSilence")
        println("vadEndSilence: $vadEndSilence")
        println("maxSpeechDuration: $maxSpeechDuration")
        println("vadSegmentDuration: $vadSegmentDuration")
        println("endWindowSize: $endWindowSize")
        println("forceToSpeechTime: $forceToSpeechTime")

        // 准备环境
        SpeechEngineGenerator.PrepareEnvironment(
            context.applicationContext,
            context.applicationContext as Application
        )

        // 释放上一次初始化创建的引擎
        release()

        // 获取引擎实例
        val se = SpeechEngineGenerator.getInstance()
        // engine is assigned before createEngine and initEngine run, so even when initialisation
        // later throws, the next release destroys this engine.
        engine = se

        // 创建引擎
        engineId = se.createEngine()

        // 设置地址
        val asrAddress = "wss://openspeech.bytedance.com"
        // The address is fixed; only bigModel chooses between the two URI paths.
        se.setOptionString(engineId, "asr_address", asrAddress)

        // 设置URI (根据是否为大模型设置不同的URI)
        val asrUri = if (bigModel) "/api/v3/sauc/bigmodel" else "/api/v2/asr"
        se.setOptionString(engineId, "asr_uri", asrUri)

        // 设置认证信息
        se.setOptionString(engineId, "appid", appId)
        se.setOptionString(engineId, "token", appToken)
        se.setOptionString(engineId, "resource_id", resourceId)

        // 设置协议类型
        se.setOptionInt(engineId, "protocol_type", 1)

        // 设置UID
        se.setOptionString(engineId, "uid", uid)

        // 设置可选参数
        deviceId?.let {
            // Empty strings are treated like null for the device id and the language, leaving the
            // option unset.
            if (it.isNotEmpty()) {
                se.setOptionString(engineId, "device_id", it)
            }
        }

        asrLanguage?.let {
            if (it.isNotEmpty()) {
                se.setOptionString(engineId, "asr_language", it)
            }
        }

        // 设置布尔类型参数
        enableDdc?.let {
            // Each nullable option below is set only when a value is given; null leaves that
            // option unset.
            se.setOptionBoolean(
                engineId,
                "asr_enable_ddc",
                it
            )
        }

        enableItn?.let {
            se.setOptionBoolean(
                engineId,
                "asr_enable_itn",
                it
            )
        }

        enablePunc?.let {
            se.setOptionBoolean(
                engineId,
                "asr_show_nlu_punctuation",
                it
            )
        }

        showUtterances?.let {
            se.setOptionBoolean(
                engineId,
                "asr_show_utterances",
                it
            )
        }

        // 设置VAD相关参数
        vadStartSilence?.let {
            // VAD timing values are passed through unchanged, with no range check here.
            se.setOptionInt(
                engineId,
                "asr_vad_start_silence_time",
                it
            )
        }

        vadEndSilence?.let {
            se.setOptionInt(
                engineId,
                "asr_vad_end_silence_time",
                it
            )
        }


        maxSpeechDuration?.let {
            se.setOptionInt(
                engineId,
                "vad_max_speech_duration",
                it
            )
        }


        // 如果是大模型，设置大模型特有的参数
        if (bigModel) {
            // 创建一个包含所有大模型参数的单一Map
            val allBigModelParams = mutableMapOf<String, Any>()

            // 添加VAD相关参数
            vadSegmentDuration?.let {
                // For the big model, these three values, resultType and the bigModelParams entries
                // are collected into one JSON object sent as asr_req_params. Without the big
                // model, these three values are dropped and resultType is set as a plain
                // asr_result_type option instead.
                allBigModelParams["vad_segment_duration"] = it
            }

            endWindowSize?.let {
                allBigModelParams["end_window_size"] = it
            }

            forceToSpeechTime?.let {
                allBigModelParams["force_to_speech_time"] = it
            }

            // resultType属于大模型参数，添加到JSON中
            resultType?.let {
                // The custom entries are added after the named values, so a duplicate key wins.
                // For example, endWindowSize 800 with bigModelParams {"end_window_size": 500}
                // sends 500.
                allBigModelParams["result_type"] = it
            }

            // 处理其他自定义大模型参数
            bigModelParams?.forEach { (key, value) ->
                allBigModelParams[key] = value
            }

            // 将所有大模型参数转换为单个JSON字符串
            if (allBigModelParams.isNotEmpty()) {
                // When nothing was collected, asr_req_params is not set at all. Otherwise
                // JSONObject serialises the map, giving a string such as
                // {"end_window_size":800,"result_type":"single"}.
                val jsonParams = JSONObject(allBigModelParams).toString()
                se.setOptionString(
                    engineId,
                    "asr_req_params",
                    jsonParams
                )
                println("[Kotlin] 设置大模型参数JSON: $jsonParams")
            }
        } else {
            // 非大模型，设置result_type为普通参数
            resultType?.let {
                // 普通识别中resultType不设置JSON，而是直接设置字符串参数
                se.setOptionString(
                    engineId,
                    "asr_result_type",
                    it
                )
            }
        }

        // 设置音量显示
        showVolume?.let {
            se.setOptionBoolean(
                engineId,
                "asr_show_volume",
                it
            )
        }

        // 设置录音源类型
        se.setOptionString(
            engineId,
            "recorder_data_source_type",
            "Recorder"
        )

        // 初始化引擎
        se.setOptionString(engineId, "engine_name", "asr")
        // A non-zero return throws before setListener runs. A failed init therefore leaves no
        // listener registered and initialized false, while engine still holds the created engine
        // for the next release.
        val ret = se.initEngine(engineId)
        if (ret != 0) {
            throw SpeechError.InitializationError("引擎初始化失败: $ret")
        }

        // 设置回调监听器
        se.setListener(this)

        // Set on both configure and the named-argument path, and only once init has succeeded, so
        // an initialisation that fails leaves startRecognition refusing to run.
        initialized = true
    }


    /**
     * 处理引擎错误
     */
    fun handleEngineError(code: Int, errorMessage: String) {
        // onSpeechMessage always passes -1 as the code on this path, and only the message reaches
        // onError, wrapped as a RecognitionError.
        println("[Kotlin] 火山引擎大模型错误: $code - $errorMessage")
        onError?.invoke(SpeechError.RecognitionError("引擎错误: $errorMessage"))
    }

    /**
     * 处理引擎启动
     */
    fun handleEngineStarted() {
        println("[Kotlin] 火山引擎大模型启动成功")
    }

    /**
     * 处理引擎停止
     */
    fun handleEngineStopped() {
        println("[Kotlin] 火山引擎大模型停止")
        // Keeps running in step when the engine stops by itself, so a later startRecognition does
        // not return early as if a session were still in progress.
        running = false
    }

    /**
     * 处理最终识别结果
     */
    fun handleFinalResult(data: ByteArray) {
        // Decoding failures and exceptions thrown inside onFinalResult are both caught and only
        // logged here.
        try {
            val jsonStr = String(data, Charsets.UTF_8)
            val resultMap = parseResultJson(jsonStr)
            onFinalResult?.invoke(resultMap)
        } catch (e: Exception) {
            println("[Kotlin] 解析最终结果失败: ${e.message}")
        }
    }

    /**
     * 处理部分识别结果
     */
    fun handlePartialResult(data: ByteArray) {
        try {
            val jsonStr = String(data, Charsets.UTF_8)
            // The JSON is parsed twice: once here to inspect the utterances, and again in
            // parseResultJson to build the map that is passed on.
            val jsonObject = JSONObject(jsonStr)
            val resultMap = parseResultJson(jsonStr)

            // 检查是否为最终结果
            val resultObj = jsonObject.optJSONObject("result")
            val utterancesArray = resultObj?.optJSONArray("utterances")

            // Only the first utterance's definite flag decides the route.
            // {"result":{"utterances":[{"definite":true}]}} goes to onFinalResult, while a missing
            // or empty utterances array or a missing flag goes to onPartialResult.
            if (utterancesArray != null && utterancesArray.length() > 0) {
                val firstUtterance = utterancesArray.optJSONObject(0)
                val isDefinite = firstUtterance?.optBoolean("definite", false) ?: false

                if (isDefinite) {
                    onFinalResult?.invoke(resultMap)
                } else {
                    onPartialResult?.invoke(resultMap)
                }
            } else {
                onPartialResult?.invoke(resultMap)
            }
        } catch (e: Exception) {
            println("[Kotlin] 解析中间结果失败: ${e.message}")
        }
    }

    /**
     * 解析识别结果JSON
     */
    fun parseResultJson(jsonStr: String): Map<String, Any> {
        // Reads text from the first element when result is an array, or from the object itself
        // when it is an object; any other type of result adds nothing. For
        // {"result":{"text":"hi"},"req_id":"r1"} the map is {text=hi, reqId=r1}, and for {} it is
        // empty.
        val resultMap = mutableMapOf<String, Any>()

        try {
            val jsonObj = JSONObject(jsonStr)

            if (jsonObj.has("result")) {
                val resultField = jsonObj.get("result")
                when (resultField) {
                    is JSONArray -> {
                        if (resultField.length() > 0) {
                            val firstResult = resultField.getJSONObject(0)
                            if (firstResult.has("text")) {
                                resultMap["text"] = firstResult.getString("text")
                            }
                        }
                    }

                    is JSONObject -> {
                        if (resultField.has("text")) {
                            resultMap["text"] = resultField.getString("text")
                        }
                    }
                }
            }

            if (jsonObj.has("req_id")) {
                resultMap["reqId"] = jsonObj.getString("req_id")
            }
        } catch (e: JSONException) {
            // A JSONException anywhere, including a first array element that is not an object,
            // discards any partial data and returns a map holding only "error".
            return mapOf("error" to "解析识别结果失败: ${e.message}")
        }

        return resultMap
    }

    /**
     * 发送音频数据进行识别
     */
    fun sendAudio(audioData: ByteArray) {
        // Calls made outside a running session are dropped with a log line rather than raising an
        // error.
        if (!running) {
            println("[Kotlin] 火山引擎识别未在进行中，忽略音频数据")
            return
        }

        try {
            // 仅打印数据大小，音频数据并不传给引擎
            println("[Kotlin] 发送音频数据到火山引擎大模型，数据大小: ${audioData.size}")
        } catch (e: Exception) {
            throw SpeechError.RecognitionError("发送音频数据失败: ${e.message}")
        }
    }


    /**
     * 设置回调函数
     */
    fun setCallbacks(
        onPartialResult: ((Map<String, Any>) -> Unit)? = null,
        onFinalResult: ((Map<String, Any>) -> Unit)? = null,
        onError: ((SpeechError) -> Unit)? = null
    ) {
        // All three callbacks are replaced, so an omitted argument clears that callback to null.
        this.onPartialResult = onPartialResult
        this.onFinalResult = onFinalResult
        this.onError = onError
    }

    /**
     * 发送开始指令序列
     */
    fun sendStartDirectives() {
        // The result of the first directive is not checked; only the second one is. With no
        // engine, ret falls back to 0, so nothing is thrown.
        engine?.sendDirective(engineId, 2001, "")

        // 发送启动识别指令
        val ret = engine?.sendDirective(engineId, 1000, "") ?: 0
        if (ret != 0) {
            throw SpeechError.RecognitionError("启动指令失败: $ret")
        }
    }

    /**
     * 实现SpeechListener接口的回调方法
     */
    override fun onSpeechMessage(type: Int, data: ByteArray, len: Int) {
        // Only the first len bytes are decoded for logging, while the result handlers receive the
        // whole data array and decode all of it themselves. Message types not listed below are
        // ignored.
        val dataStr = String(data, 0, len, Charsets.UTF_8)

        when (type) {
            1003 -> {
                println("Callback: 错误信息: $dataStr")
                handleEngineError(-1, dataStr)
            }

            1001 -> {
                println("Callback: 引擎启动成功: data: $dataStr")
                handleEngineStarted()
            }

            1002 -> {
                println("Callback: 引擎关闭: data: $dataStr")
                handleEngineStopped()
            }

            2301 -> {
                println("Callback: 建连成功: data: $dataStr")
            }

            1201 -> {
                println("Callback: ASR 当前请求的部分结果")
                handlePartialResult(data)
            }

            1204 -> {
                println("Callback: ASR 当前请求最终结果")
                handleFinalResult(data)
            }

            1600 -> {
                println("Callback: 录音音量")
            }
        }
    }

    /**
     * 开始语音识别
     */
    fun startRecognition() {
        // Requires a successful initEngine since the last release; otherwise this throws instead
        // of sending any directive.
        if (!initialized) {
            throw SpeechError.InitializationError("引擎未初始化")
        }

        if (running) {
            println("[Kotlin] 火山引擎识别已在进行中")
            return
        }

        try {
            // running is set before the directives are sent, and cleared again if the start fails.
            // A second call while running returns without sending them again.
            running = true

            // 发送启动指令序列
            sendStartDirectives()


            println("[Kotlin] 开始火山引擎大模型流式语音识别")
        } catch (e: Exception) {
            running = false
            // The RecognitionError thrown by sendStartDirectives is also caught here and wrapped
            // again, so its message appears nested inside this one.
            throw SpeechError.RecognitionError("启动识别失败: ${e.message}")
        }
    }


    /**
     * 发送停止指令
     */
    fun sendStopDirective() {
        engine?.sendDirective(engineId, 1001, "")
    }

    /**
     * 停止语音识别
     */
    fun stopRecognition() {
        if (!running) {
            println("[Kotlin] 火山引擎识别未在进行中")
            return
        }

        try {
            // running is cleared before the directive is sent, so it stays false even if sending
            // fails and the error is rethrown.
            running = false
            sendStopDirective()

            println("[Kotlin] 停止火山引擎大模型流式语音识别")
        } catch (e: Exception) {
            throw SpeechError.RecognitionError("停止识别失败: ${e.message}")
        }
    }

    /**
     * 更新火山引擎热词表
     *
     * @param hotwordsJson 热词JSON字符串
     */
    fun updateHotwords(hotwordsJson: String) {

        // The hotword JSON is forwarded as given, with no parsing or validation here.
        engine?.sendDirective(engineId, 1610, hotwordsJson)
    }
}
