/*
 * Builds a short-lived JSON Web Token signed with RS256 that describes the stored subscription
 * purchase, for an account-hold check. getSubscribeState is the guarded entry point: it calls
 * buildAccountHoldToken only when a subscription purchase exists, which the non-null assertion
 * there depends on. buildAccountHoldToken gathers its claims from IapBaseItem and signs them with
 * the key that loadSigningKey rebuilds from a resource string on every call. AccountHoldStatus is
 * a Gson-mapped model holding a single code field.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networkmanager.request

import com.android.vending.billing.util.Base64
import com.android.vending.billing.util.Base64DecoderException
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IapBaseItem
import com.google.gson.annotations.SerializedName
import com.perfectcorp.billing.KeyDecoder
import com.perfectcorp.model.Model
import com.pf.common.utility.ColorUtils
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import java.security.Key
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Calendar
import java.util.HashMap

object CheckAccountHoldTask {

    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun buildAccountHoldToken(): String {
        // Expiry is the current time plus five minutes. Issued-at is read from a separate Calendar
        // later, so the two can differ by the milliseconds between the calls.
        val expirationTime = Calendar.getInstance().apply { add(Calendar.MINUTE, 5) }
        // Throws NullPointerException when no subscription purchase is stored. getSubscribeState
        // checks for this first, and any direct caller must do the same.
        val item = IapBaseItem.getSubscribePurchase()!!
        val claims = HashMap<String, Any>()
        claims["packageName"] = "com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover"
        claims["subscriptionId"] = item.getPurchaseId()
        claims["token"] = item.token
        // orderId is added only when one is recorded, so the token carries three or four custom
        // claims.
        if (IapBaseItem.getSubscribeOrderId() != null) {
            claims["orderId"] = IapBaseItem.getSubscribeOrderId()
        }
        // The RS256 algorithm needs an RSA private key, which loadSigningKey supplies. Its
        // decoding and key-spec exceptions pass straight through this method's @Throws list.
        return Jwts.builder()
                .setIssuer("ymk").setAudience("perfectcorp").setSubject("iap_account_hold")
                .setIssuedAt(Calendar.getInstance().time)
                .setExpiration(expirationTime.time)
                .addClaims(claims)
                .signWith(loadSigningKey(), SignatureAlgorithm.RS256)
                .compact()
    }

    // The RSA private key is kept encoded in a string resource
    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun loadSigningKey(): Key {
        val installId = ColorUtils.getString(R.string.iap_account_hold)
        // The resource string goes through KeyDecoder with its KEY and is then Base64-decoded into
        // PKCS#8 bytes. A malformed resource fails here or in generatePrivate, and nothing is
        // cached between calls.
        val decodedKey = Base64.decode(KeyDecoder.decode(installId, KeyDecoder.KEY))
        val keyFactory = KeyFactory.getInstance("RSA")
        val keySpec = PKCS8EncodedKeySpec(decodedKey)
        return keyFactory.generatePrivate(keySpec)
    }


    /** The subscription as reported under the account's "SUBSCRIBE" key: the signed account-hold token of the stored purchase ("" without one). */
    @JvmStatic
    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun getSubscribeState(): String = if (IapBaseItem.getSubscribePurchase() != null) buildAccountHoldToken() else ""

    /**
     * Every parameter has a default, so a no-argument constructor exists and Gson keeps 300 when a
     * reply omits code.
     */
    data class AccountHoldStatus(
            @SerializedName(value = "code")
            val code: Int = 300
    ) : Model()
}
