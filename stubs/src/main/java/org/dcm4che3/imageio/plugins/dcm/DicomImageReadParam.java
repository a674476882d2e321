// Stands in for dcm4che3's org.dcm4che3.imageio.plugins.dcm.DicomImageReadParam: the window
// (center/width; width 0 = none given) and presentation state used by DicomImageReader.read.
package org.dcm4che3.imageio.plugins.dcm;

import javax.imageio.ImageReadParam;

import org.dcm4che3.data.Attributes;

public class DicomImageReadParam extends ImageReadParam {

    private float windowCenter;
    private float windowWidth;
    private Attributes presentationState;

    public float getWindowCenter() {
        return windowCenter;
    }

    public void setWindowCenter(float windowCenter) {
        this.windowCenter = windowCenter;
    }

    public float getWindowWidth() {
        return windowWidth;
    }

    public void setWindowWidth(float windowWidth) {
        this.windowWidth = windowWidth;
    }

    /** Presentation states are not applied by this reader; only null (none) is used by the project. */
    public void setPresentationState(Attributes presentationState) {
        this.presentationState = presentationState;
    }
}
