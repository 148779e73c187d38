/*
 * AesCCM: the JNI library behind com.renrilia.sdk.aes.AesCCMUtil.
 * AES-128 CCM's counter-mode part without a tag: the message is XORed with AES(key, A_i), where the
 * counter block A_i is 0x01 | 13-byte nonce | 2-byte big-endian counter starting at 1. The output
 * is as long as the input, and decrypt is the same operation.
 */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>

static jbyteArray ccm_ctr(JNIEnv *env, jbyteArray key, jbyteArray nonce, jbyteArray msg)
{
    unsigned char keyBytes[16] = {0};
    unsigned char counter[16] = {0};
    jsize keyLength = (*env)->GetArrayLength(env, key);
    jsize nonceLength = (*env)->GetArrayLength(env, nonce);
    jsize length = (*env)->GetArrayLength(env, msg);

    (*env)->GetByteArrayRegion(env, key, 0, keyLength < 16 ? keyLength : 16, (jbyte *) keyBytes);
    counter[0] = 0x01;
    (*env)->GetByteArrayRegion(env, nonce, 0, nonceLength < 13 ? nonceLength : 13, (jbyte *) counter + 1);
    counter[15] = 0x01;

    jbyte *in = (*env)->GetByteArrayElements(env, msg, NULL);
    unsigned char out[length > 0 ? length : 1];
    int written = 0, last = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_EncryptInit_ex(ctx, EVP_aes_128_ctr(), NULL, keyBytes, counter);
    EVP_EncryptUpdate(ctx, out, &written, (unsigned char *) in, length);
    EVP_EncryptFinal_ex(ctx, out + written, &last);
    EVP_CIPHER_CTX_free(ctx);
    (*env)->ReleaseByteArrayElements(env, msg, in, JNI_ABORT);

    jbyteArray result = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, result, 0, length, (jbyte *) out);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_renrilia_sdk_aes_AesCCMUtil_encrypt(
        JNIEnv *env, jclass clazz, jbyteArray key, jbyteArray nonce, jbyteArray msg)
{
    return ccm_ctr(env, key, nonce, msg);
}

JNIEXPORT jbyteArray JNICALL Java_com_renrilia_sdk_aes_AesCCMUtil_decrypt(
        JNIEnv *env, jclass clazz, jbyteArray key, jbyteArray nonce, jbyteArray msg)
{
    return ccm_ctr(env, key, nonce, msg);
}
