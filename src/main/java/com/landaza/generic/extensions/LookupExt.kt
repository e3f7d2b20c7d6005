package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/** Sends the lookup to the DNS servers of the active network, over TCP; keeps the caller's resolver when it names none. */
fun Lookup.prepare(context: Context) {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val servers = manager.getLinkProperties(manager.activeNetwork)?.dnsServers.orEmpty()
    if (servers.isNotEmpty()) {
        setResolver(ExtendedResolver(servers.map { SimpleResolver(it) }).apply { setTCP(true) })
    }
}
