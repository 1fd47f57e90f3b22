/*
 * Builds an f_2 from a PlayableDataObject by reading named values from it and passing them,
 * together with fixed constants, to an f_2.b builder, then returning what the builder's a()
 * yields. The two methods differ only in which values they read.
 */
package com.pelrivo.android.paloma.library.util;

import com.lanredor.caster.f_2;
import com.pelrivo.android.paloma.library.mediaplayer.data.PlayableDataObject;

public class GetMetaDataChromeCast {

    public static f_2 createSampleMediaData(PlayableDataObject pdo) {
        f_2.b builder = new f_2.b(pdo.getValue("mp3hq"));
        builder.g( 1 );
        builder.c( "audio/mpeg");
        builder.e( 3 );
        builder.i( pdo.getName());
        builder.d( pdo.getName());
        // An empty "picplayer" value is replaced by a fixed image address.
        if (pdo.getValue("picplayer").equalsIgnoreCase(""))
            builder.h( "https://static.radio.de/images/broadcasts/04/3a/4463/2/c300.png");
        else
            builder.h( pdo.getValue("picplayer"));
        builder.f( 1.0 );
        builder.b( true );
        return builder.a();
    }

    public static f_2 createSampleMediaDataPodCast(PlayableDataObject pdo) {
        // The podcast variant passes "name" and "text" joined by a space as one value.
        f_2.b builder = new f_2.b(pdo.getValue("link"));
        builder.g( 1 );
        builder.c( "audio/mpeg");
        builder.e( 3 );
        builder.i( pdo.getValue("name")+" "+pdo.getValue("text"));
        builder.d( pdo.getValue("description"));
        builder.h( pdo.getValue("cover"));
        builder.f( 1.0 );
        builder.b( true );
        return builder.a();
    }
}
