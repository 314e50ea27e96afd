package com.bribetra.iface;

import com.bribetra.commons.geom.PointF;
import com.bribetra.iface.enums.FaceFeatureId;

/**
 * Represents a facial feature of a face, such as an eye-center.
 */
public class FaceFeature {
	/**
	 * Fields are final and set only in the package-private constructor, so a feature never changes
	 * after creation.
	 */
	private final FaceFeatureId featureID;
	private final PointF pos;
	/**
	 * Boxed Float, so the score may be null; toString then prints "null" for it instead of
	 * failing.
	 */
	private final Float score;

	FaceFeature(float x, float y, Float score, FaceFeatureId fid){
		this.pos = new PointF(x, y);
		this.score = score;
		this.featureID = fid;
	}
	
	/**
	 * @return The FaceFeatureID of this facial feature.
	 */
	public FaceFeatureId getFeatureID() {
		return featureID;
	}

	/**
	 * @return The Pos of this facial feature.
	 */
	public PointF getPos() {
		return pos;
	}

	/**
	 * @return The (classification) Score of this facial feature.
	 */
	public Float getScore() {
		return score;
	}
	
	@Override
	public String toString() {
		return "[FeatureID = " + featureID.toString() + "; " + "Pos = " + pos.toString() + "; " + "Score = " + score + "]";
	}
}
