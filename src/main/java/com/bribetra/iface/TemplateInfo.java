package com.bribetra.iface;

/**
 * Contains information about a template
 */
public class TemplateInfo {

    /**
     * Template version
     */
    private Version version;
    
    /**
     * Template quality
     */
    private int quality;
    
    /**
     * Creates the template info instance
     * 
     * @param version Template version
     * @param quality Template quality
     */
    TemplateInfo(Version version, int quality) {
        this.version = version;
        this.quality = quality;
    }
    
    /**
     * Gets the template version
     * 
     * @return Template version
     */
    public Version getVersion() {
        return version;
    }
    
    /**
     * Gets the template quality.
     * 
     * Template quality is an integer value between 0 (not valid) to 100 (excellent). 
     * All full-frontal face images with acceptable illumination and neutral expression 
     * are of good quality (quality > 50). Faces with skewed illumination, profile view, 
     * strong non-neutral expression, etc. typically have quality value lower than 50.
     * 
     * @return Template quality
     */
    public int getQuality() {
        return quality;
    }

    /**
     * Tests this object against another object. Returns true if both objects equal.
     * 
     * @param obj Object to test
     * @return True if both objects equal
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
            
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof TemplateInfo)) {
            return false;
        }
        
        TemplateInfo that = (TemplateInfo) obj;
        
        // version must be non-null: both equals and hashCode dereference it.
        return that.quality == quality
                && that.version.equals(version);
    }

    /**
     * Gets object's hash code.
     * 
     * @return Object's hash code
     */
    @Override
    public int hashCode() {
        // The usual 17/31 combination over the same fields equals compares, so equal infos always
        // hash equally.
        int result = 17;
        
        result = 31 * result + version.hashCode();
        result = 31 * result + quality;
        
        return result;
    }
    
}
