/*
 * Holder through which the dialogs read and store the chosen conversion function.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

public interface KonvfktIf
{





    ///////////////////////////////////////////////////////////////////////////
    Konvfkt getKonvfkt();

    void setKonvfkt(Konvfkt konvfkt);





}
