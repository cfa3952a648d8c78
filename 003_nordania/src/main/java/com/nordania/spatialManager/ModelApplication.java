/*
 * Renders one model whose orientation follows the latest roll, pitch and yaw passed to setState.
 * setState only replaces three quaternions, and simpleUpdate combines them on every frame, so the
 * newest angles appear on the next rendered frame.
 */
package com.nordania.spatialManager;

import com.jme3.app.SimpleApplication;
import com.jme3.light.DirectionalLight;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;

public class ModelApplication extends SimpleApplication {

	Vector3f yawAxis = Vector3f.UNIT_Y;
	Vector3f rollAxis = Vector3f.UNIT_Z;
	Vector3f pitchAxis = Vector3f.UNIT_X;

	/**
	 * Starting pose before any state arrives: 1.57 rad about the roll and yaw axes and none about
	 * pitch.
	 */
	private Quaternion rollNext = new Quaternion().fromAngleAxis(1.57f, rollAxis);
	private Quaternion pitchNext = new Quaternion().fromAngleAxis(0.0f, pitchAxis);
	private Quaternion yawNext = new Quaternion().fromAngleAxis(1.57f, yawAxis);

	private String modelPath;

	public void simpleInitApp() {

		flyCam.setEnabled(false);

		setDisplayFps(false);
		setDisplayStatView(false);
		setPauseOnLostFocus(false);

		// The selector is the constant 1, which matches no case, so the default spatial.j3o model
		// is always loaded.
		switch(1){
	        case 3:	modelPath = "Models/Orientus/orientus.j3o";			 	break;
	        case 11: modelPath = "Models/Orientus/orientus.j3o";			 	break;
	        case 4:	modelPath = "Models/Spatial_Fog/spatialfog.j3o";		 	break;
	        case 16: modelPath = "Models/Spatial_Fog/spatialfog.j3o";		   	break;
	        case 5:	modelPath = "Models/Spatial_Dual/spatialdual.j3o";		 	break;
	        case 17: modelPath = "Models/Spatial/spatial.j3o";			 		break;
	        case 23: modelPath = "Models/Spatial/spatial.j3o";			 		break;
	        default: modelPath = "Models/Spatial/spatial.j3o";			 		break; 
		}
		
		Spatial spatial = assetManager.loadModel(modelPath);
		spatial.scale(1f, 1f, 1f);
		spatial.setLocalTranslation(0.0f, 0.0f, 0.0f);
		
		rootNode.attachChild(spatial);
		// The product yaw * pitch * roll rotates a vector by roll first, then pitch, then yaw.
		rootNode.setLocalRotation(yawNext.mult(pitchNext).mult(rollNext));

		DirectionalLight sun = new DirectionalLight();
		sun.setDirection(new Vector3f(-0.1f, -0.7f, -10.0f));
		rootNode.addLight(sun);
	}

	@Override
	public void simpleUpdate(float tpf) {

		rootNode.setLocalRotation(yawNext.mult(pitchNext).mult(rollNext));
	}

	public void setState(float roll, float pitch, float yaw) {

		// Roll and yaw are negated but pitch is not; for example, a roll of 0.2 rad turns the
		// model by -0.2 rad about Z.
		rollNext = new Quaternion().fromAngleAxis(-roll, rollAxis);
		pitchNext = new Quaternion().fromAngleAxis(pitch, pitchAxis);
		yawNext = new Quaternion().fromAngleAxis(-yaw, yawAxis);
	}
}
