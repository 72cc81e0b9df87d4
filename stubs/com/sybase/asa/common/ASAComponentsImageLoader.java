// Stand-in for the vendor image library: the art is missing, so each image is a blank 16 by 16 placeholder.
package com.sybase.asa.common;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class ASAComponentsImageLoader
{
    public static ImageIcon getImageIcon( String name, int id )
    {
        return new ImageIcon( new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB ) );
    }
}
