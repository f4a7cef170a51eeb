/*
 * Configures a screen by passing its layout, view ids, address and six flags to OnlajnAktivnost.
 */
package com.galvovik.systemultracleanse

class GlavnaA : OnlajnAktivnost(R.layout.glavna_a, R.id.cl, R.id.wv, R.id.tv,"http://portal.shop.example",
    true,true, true,true, true, false)
