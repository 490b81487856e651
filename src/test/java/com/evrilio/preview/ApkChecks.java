package com.evrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.DigestException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: what the framework's own APK checks (PackageManager.getPackageArchiveInfo with
 * signing certificates) need on Robolectric's JVM, so that a really signed APK is really checked.
 */
final class ApkChecks {
  private ApkChecks() {}

  /**
   * A key and its certificate, made with the JDK's keytool. The debug key stands for the one a
   * device's installed build is signed with; MeTest and the start sign the served release with it.
   */
  static final class Key {
    final PrivateKey key;
    final X509Certificate certificate;

    static Key debug() throws Exception {
      return new Key("NO1 debug");
    }

    Key(String name) throws Exception {
      File store = new File(Files.createTempDirectory("key").toFile(), "key.p12");
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
          store.getPath(), "-storetype", "PKCS12", "-storepass", "android", "-alias", "key", "-keyalg", "RSA", "-keysize",
          "2048", "-validity", "10000", "-dname", "CN=" + name).redirectErrorStream(true).start();
      keytool.getInputStream().readAllBytes();
      assertEquals(0, keytool.waitFor());
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream input = new FileInputStream(store)) { keys.load(input, "android".toCharArray()); }
      key = (PrivateKey) keys.getKey("key", "android".toCharArray());
      certificate = (X509Certificate) keys.getCertificate("key");
    }

    /** The app's build package (its manifest: com.evrilio.preview 1.0.0, code 1), signed (scheme v2) into apk. */
    File sign(File apk) throws Exception {
      new ApkSigner.Builder(List.of(new ApkSigner.SignerConfig.Builder("key", key, List.of(certificate)).build()))
          .setInputApk(new File("target/resources.ap_")).setOutputApk(apk)
          .setV1SigningEnabled(false).setV2SigningEnabled(true).setV3SigningEnabled(false).build().sign();
      return apk;
    }

    /** Robolectric's installed app as signed with this key, as a device reports it. */
    void installed() throws Exception {
      Context context = RuntimeEnvironment.getApplication();
      SigningInfo signing = new SigningInfo();
      ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {new Signature(certificate.getEncoded())});
      shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signing;
    }
  }

  /**
   * The framework digests memory-mapped pieces of the APK, wrapped in java.nio.DirectByteBuffer,
   * which the JVM does not let code outside java.base reach: every signature check would fail.
   * This reads the same bytes of the same file through a FileChannel for the same digester.
   */
  @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
  public static final class Mapped {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
        throws IOException, DigestException {
      FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
      long start = (long) ReflectionHelpers.getField(real, "mFilePosition") + offset;
      ByteBuffer buffer = ByteBuffer.allocate(size);
      // The stream stays open: closing it would close the caller's descriptor.
      FileChannel channel = new FileInputStream(fd).getChannel();
      while (buffer.hasRemaining()) {
        if (channel.read(buffer, start + buffer.position()) < 0) throw new IOException("APK ended early");
      }
      buffer.flip();
      try {
        Method consume = Class.forName("android.util.apk.DataDigester", false, digester.getClass().getClassLoader())
            .getDeclaredMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, buffer);
      } catch (InvocationTargetException failure) {
        if (failure.getCause() instanceof DigestException) throw (DigestException) failure.getCause();
        throw new IllegalStateException(failure.getCause());
      } catch (ReflectiveOperationException impossible) {
        throw new IllegalStateException(impossible);
      }
    }
  }

  /**
   * Robolectric's SigningInfo answers only the signers a test set on it, so the signers that the
   * framework read from an APK came back as none. This answers those, and a test's where it set them.
   */
  @Implements(value = SigningInfo.class, minSdk = 28)
  public static final class Signers extends ShadowSigningInfo {
    @RealObject private SigningInfo real;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
      Signature[] set = super.getApkContentsSigners();
      return set != null ? set : reflector(Real.class, real).getApkContentsSigners();
    }

    @ForType(SigningInfo.class)
    interface Real {
      @Direct Signature[] getApkContentsSigners();
    }
  }
}
