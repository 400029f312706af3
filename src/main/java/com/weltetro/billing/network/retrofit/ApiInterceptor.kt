/*
 * Signs each outgoing request by adding shared query parameters (app id, signature version,
 * millisecond timestamp, package name), plus an MD5 of the body when one exists. It then computes
 * an HMAC-SHA1 signature over the method, path and sorted query string and forwards the rebuilt
 * request. intercept builds the URL and reads its parameters back through UrlQuerySanitizer. The
 * resulting string is passed to hmacSha1.
 */
package com.weltetro.billing.network.retrofit

import android.net.UrlQuerySanitizer
import android.util.Base64
import android.util.Log
import com.weltetro.billing.data.ConstProps
import java.math.BigInteger
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

/**
 * [ApiInterceptor] 用于拦截请求，追加公共参数和签名
 */
class ApiInterceptor : Interceptor {
    /**
     * 描述：hmac sha1加密
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun hmacSha1(enc: String, key: String): String {
        // Both key and message are taken as UTF-8 bytes. The digest is Base64-encoded with
        // NO_WRAP, so no line break ends up inside the query value.
        val secretKey = SecretKeySpec(key.toByteArray(StandardCharsets.UTF_8), "HmacSHA1")
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(secretKey)
        val result = mac.doFinal(enc.toByteArray(StandardCharsets.UTF_8))
        // 这里需要转为base64
        return Base64.encodeToString(result, Base64.NO_WRAP)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // This one value feeds both the tt parameter and the signing key, so the two always match
        // within a request.
        val tt = System.currentTimeMillis()  // 当前时间，单位精确到毫秒
        //方式
        val method: String
        //路径
        val target: String
        val url: HttpUrl

        //生成签名
        val sig: String
        var queryStrings: String
        //签名密钥
        val signingKey = tt.toString() + "&"
        var parameterParam: String;
        //2、将公共的参数放到接口URL中去。
        val originalRequest: Request = chain.request()
        method = originalRequest.method.uppercase(Locale.ROOT)
        url = originalRequest.url
        val urlBuilder = url.newBuilder()
            .addQueryParameter("appid", ConstProps.appId)
            .addQueryParameter("v", "1")  //签名版本 当前 version 值为固定值 1
            .addQueryParameter("tt", tt.toString())
            .addQueryParameter("pkg", ConstProps.packageName)

        //获取POST请求参数
        val requestBody = originalRequest.body
        // Only requests that carry a body get an md5 parameter. A GET without a body is signed
        // without it.
        if (requestBody != null) {
            val buffer = Buffer()
            requestBody.writeTo(buffer)
            parameterParam = buffer.readUtf8()
            val md5 = MessageDigest.getInstance("MD5")
            //创建一个新的BigInteger
            val bigInt = BigInteger(1, md5.digest(parameterParam.toByteArray()))
            //按照16进制将bigInt转换,不足32位高位补零
            var md5Str = bigInt.toString(16)
            md5Str = md5Str.padStart(32, '0')
            urlBuilder.addQueryParameter("md5", md5Str)
        }
        // This full URL string is only used to let UrlQuerySanitizer split out the parameter list.
        target = urlBuilder.build().toUrl().toString()
        val sanitizer = UrlQuerySanitizer(target)
        //遍历所有的GET请求的参数key(按照字典排序进行排序)
        val path = urlBuilder.build().encodedPath
        queryStrings = ""
        // Parameters are ordered by name. sortedBy is stable, so duplicate names keep their URL
        // order.
        val parameterList = sanitizer.parameterList.sortedBy { it.mParameter }
        for (item in parameterList) {
            queryStrings += item.mParameter + "=" + item.mValue + "&"
        }
        // This removes the trailing "&": "a=1&b=2&" becomes "a=1&b=2". With no parameters the
        // string stays empty.
        if (queryStrings.isNotEmpty()) {
            queryStrings = queryStrings.substring(0, queryStrings.length - 1)
        }
        // 第三步，组合签名的来源串
        val encString = (method + "&" + URLEncoder.encode(
            path, "utf-8"
        ) + "&" + URLEncoder.encode(queryStrings, "utf-8"))
        //第四步，hmac sha1 加密
        sig = this.hmacSha1(encString, signingKey)
        // sig is added after signing, so it is never part of the signed string.
        urlBuilder.addQueryParameter("sig", sig)
        val request: Request =
            originalRequest.newBuilder().url(urlBuilder.build()).build()

        Log.d(ServerApiImpl.TAG, "method=$method")
        Log.d(ServerApiImpl.TAG, "path=$path")
        Log.d(ServerApiImpl.TAG, "queryStrings=$queryStrings")
        Log.d(ServerApiImpl.TAG, "enString=$encString")
        Log.d(ServerApiImpl.TAG, "sig=$sig")
        Log.d(ServerApiImpl.TAG, "url=${urlBuilder.build()}")
        // The rebuilt request keeps the original method, headers and body and changes only the
        // URL.
        return chain.proceed(request)
    }
}
