package app.accounts

import info.altezo.gac.mobile.AccountModel
import org.json.JSONArray
import org.json.JSONObject

/**
 * The accounts as one JSON object for a watch: "ov" is 1 when the watch may overwrite its
 * accounts, and "ac" lists [account, code, order, algorithm index, length, step] per account.
 * SHA512 accounts are left out, since the watch app doesn't support them.
 */
object AccountExport {
    fun toJsonObject(list: List<AccountModel>, over: Boolean, selectedOnly: Boolean = false): JSONObject {
        val accounts = JSONArray()
        for (model in list) {
            val algo = AddAccountFragment.indexOfAlgo(model.algo)
            if ((selectedOnly && !model.isClicked) || algo == 2)
                continue
            accounts.put(JSONArray(listOf(model.account, model.code, model.order, algo, model.len, model.step)))
        }
        return JSONObject().put("ov", if (over) 1 else 0).put("ac", accounts)
    }
}
