// Stand-in for a device part: Android's "AndroidKeyStore", which Robolectric lacks. Not the real key store.
package ru.obvolix.board

import android.app.Application
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Test-only stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks.
 * androidx.security MasterKey/MasterKeys and Tink's AndroidKeystoreKmsClient/AndroidKeystoreAesGcm call only
 * KeyStore.load(null), containsAlias, getKey and KeyGenerator("AES").init(KeyGenParameterSpec), generateKey.
 * The other members are abstract in the SPI classes and are stubs here.
 */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory test stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", AesGenerator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineGetCertificateChain(alias: String): Array<Certificate> = no()
    override fun engineGetCertificate(alias: String): Certificate = no()
    override fun engineGetCreationDate(alias: String): Date = no()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = no()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = no()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
    override fun engineDeleteEntry(alias: String) = no()
    override fun engineAliases(): Enumeration<String> = no()
    override fun engineSize(): Int = no()
    override fun engineIsKeyEntry(alias: String): Boolean = no()
    override fun engineIsCertificateEntry(alias: String): Boolean = no()
    override fun engineGetCertificateAlias(cert: Certificate): String = no()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = no()
  }

  class AesGenerator : KeyGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }
    /**
     * Raw key bytes stay readable through getEncoded here; real AndroidKeyStore keys give null
     * there.
     */
    override fun engineGenerateKey(): SecretKey =
      SecretKeySpec(ByteArray(spec.keySize / 8).also(SecureRandom()::nextBytes), "AES")
        .also { keys[spec.keystoreAlias] = it }

    override fun engineInit(random: SecureRandom?) = no()
    override fun engineInit(keysize: Int, random: SecureRandom?) = no()
  }

  companion object {
    private val keys = ConcurrentHashMap<String, SecretKey>()
    private fun no(): Nothing = throw UnsupportedOperationException("not called by security-crypto/Tink")

    /** Call from @Before (inside the Robolectric sandbox), before MasterKey/EncryptedSharedPreferences are used. */
    fun install() {
      // Keys last only until the next install; the real store keeps them across restarts.
      keys.clear()
      // One provider per JVM, but one class loader per Robolectric sandbox: replace a stale one.
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(FakeAndroidKeyStore())
    }
  }
}

/** Installs the stand-in key store before any activity builds BoardCredentials (named in robolectric.properties). */
class StubApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    FakeAndroidKeyStore.install()
  }
}
