/*
 * Checks the whole server file against its separate signature file, using a public key decoded
 * once for each service instance. A signature that does not match and one that cannot be parsed
 * both end in VerifyException.
 */
package org.jetbrains.completion.full.line.local.services

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Checks that the native server file is the one its makers signed, with their Ed25519 public key.
 */
@Service
class SignManager {
  class VerifyException(message: String) : Exception(message)

  /**
   * X509EncodedKeySpec requires the Base64 text to hold an X.509 SubjectPublicKeyInfo.
   */
  private val publicKey = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)))

  fun verify(file: File, signFile: File) {
    val signature = Signature.getInstance("Ed25519")
    signature.initVerify(publicKey)
    signature.update(file.readBytes())
    /**
     * A signature that cannot be parsed throws SignatureException, which becomes false here, so it
     * gives the same VerifyException. A file that cannot be read still fails with the exception
     * from readBytes.
     */
    val valid = try {
      signature.verify(signFile.readBytes())
    }
    catch (e: SignatureException) {
      false
    }
    if (!valid) throw VerifyException("The signature of ${file.name} does not match it")
  }

  companion object {
    private const val PUBLIC_KEY = "MCowBQYDK2VwAyEA443+t1a8N0hdlQXvxGlQIM4XCgtuMaOqMpKflBXSeQU="

    fun getInstance(): SignManager = service()
  }
}
