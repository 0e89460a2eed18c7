/*
 * Wraps a CameraX preview and still capture in a uni-app native component: the host view is a
 * FrameLayout holding a PreviewView, front-end props pick the lens and the app id, and JS methods
 * start, stop, switch, query and shoot. startCamera checks the camera permission and calls
 * initializeCamera, which fetches the ProcessCameraProvider asynchronously and, on the main
 * thread, binds Preview and ImageCapture through bindCameraUseCases. The flags isCameraStarting
 * and isCameraInitialized, together with cameraProvider, stop a double start and let stopCamera
 * cancel a start that is still pending. Results reach the page as fired events or, for a capture,
 * through the JS callback, and photos are saved by a single background executor into a snapshot
 * folder named after the app id.
 */
package com.fensabex.simplecamera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.util.Size;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraUnavailableException;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.ListenableFuture;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UniApp自定义相机组件的核心实现类。
 * 这个组件封装了 CameraX 的功能，并通过 Uni-App 的桥接机制暴露给前端 (JavaScript/Vue)。
 * 它继承自 UniComponent<FrameLayout>，表示它是一个以 FrameLayout 作为根视图的 Uni-App 组件。
 */
public class cameraComponent extends UniComponent<FrameLayout> {
	// 日志标签，用于在 Logcat 中过滤本组件的日志
	private static final String TAG = "cameraComponent";
	// 相机处理的后台线程池
	private ExecutorService cameraExecutor;
	// CameraX 提供者，用于获取和绑定相机用例
	private ProcessCameraProvider cameraProvider;
	// CameraX 相机选择器，用于决定使用前置还是后置摄像头
	private CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
	// CameraX 生命周期所有者，用于管理相机的生命周期
	private LifecycleOwner lifecycleOwner;
	// 相机是否已初始化的标志
	private boolean isCameraInitialized = false;
	// 相机是否正在初始化（等待相机提供者）的标志
	private boolean isCameraStarting = false;
	// 相机预览视图
	private PreviewView previewView;
	// 组件的根视图容器
	private FrameLayout container;
	// 切换摄像头的按钮（未使用）
	private Button switchButton;
	// CameraX 拍照用例
	private ImageCapture imageCapture;
	// 应用的ID，由前端传入，用于构建存储路径
	private String appid = "__UNI__DEFAULT";
	/**
	 * 组件构造函数。
	 * @param instance UniApp SDK 的实例，提供了与前端通信的能力。
	 * @param container 父容器。
	 * @param componentData 组件在前端定义的属性和数据。
	 */
	public cameraComponent(UniSDKInstance instance, AbsVContainer container, AbsComponentData componentData){
		// Passes instance, parent and data straight to UniComponent; all view and camera setup
		// waits for initComponentHostView and startCamera.
		super(instance,container,componentData);
	}

	/**
	 * 初始化组件的原生视图。
	 * 这是 Uni-App 组件生命周期中的关键一步，在这里创建和配置 Android 的 View。
	 *
	 * 使用FrameLayout作为容器
	 * @param context 当前的上下文。
	 * @return 组件的根 View，即 FrameLayout。
	 */
	@Override
	protected FrameLayout initComponentHostView(@NonNull Context context) {
		// 创建一个 FrameLayout 作为根容器，用于放置相机预览
		container = new FrameLayout(context);

		// 创建相机预览视图
		previewView = new PreviewView(context);
		// MATCH_PARENT on both axes makes the preview fill the whole component box, since the
		// container holds nothing else.
		previewView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
		));
		container.addView(previewView);

		// 创建专用的相机线程池。
		cameraExecutor =  Executors.newSingleThreadExecutor();

		// cameraExecutor is created only here, so takePhoto depends on the host view having been
		// built; onActivityDestroy shuts it down.
		return container;
	}
	
	/**
	 * 设置相机的设备位置（前置或后置）。
	 * 这个方法通过 @UniComponentProp 注解暴露给前端，前端可以在使用组件时通过设置 `device-position` 属性来调用。
	 *
	 * @param devicePosition 相机位置，可以是 "front" 或 "back"。
	 */
	@UniComponentProp(name = "device-position")
	public void setDevicePosition(String devicePosition) {
		Log.d(TAG, ": " + devicePosition);
		
		// Any value other than "front", including null, selects the rear camera. The new selector
		// does not rebind a running camera; it is used at the next bindCameraUseCases, for example
		// after stopCamera and startCamera.
		if ("front".equals(devicePosition)) {
			cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
		} else if ("back".equals(devicePosition)) {
			cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
		} else {
			cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
		}
	}

	@UniComponentProp(name = "appid")
	public void setAppid(String appid) {
		Log.d(TAG, ": " + appid);

		// appid becomes a folder name in getOutputDirectory, so it should be set before
		// takePicture; a null value turns into the folder name "null" through string
		// concatenation.
		this.appid = appid;
	}

	/**
	 * 启动相机预览。
	 * 这个方法通过 @UniJSMethod 注解暴露给前端。
	 */
	@UniJSMethod
	public void startCamera() {
		// Only checks the permission and never requests it; on denial it fires oncameraerror with
		// detail.error and changes no state.
		if (!checkPermissions()) {
			// 给h5发送相机错误事件
			HashMap<String, Object> detail = new HashMap<>();
			HashMap<String, Object> eventData = new HashMap<>();
			eventData.put("error", "缺少相机权限");
			detail.put("detail",eventData);
			fireEvent("oncameraerror", detail);
			return;
		}
		 // A repeated start while running is a no-op; a start made while the provider is still
		 // pending is filtered out in initializeCamera.
		 if (isCameraInitialized && cameraProvider != null) {
		        // 已初始化则可直接返回
		        return;
		    }
		initializeCamera();
	}
	
	
	/**
	 * 停止相机预览并释放资源。
	 */
	@UniJSMethod
	public void stopCamera() {
		// releaseResources clears isCameraStarting, so a provider future that is still pending
		// skips binding; the stopped event fires even if the camera never started.
		releaseResources();
		
		// 给h5发送相机停止事件
		HashMap<String, Object> detail = new HashMap<>();
		HashMap<String, Object> eventData = new HashMap<>();
		eventData.put("message", "相机已停止");
		detail.put("detail",eventData);
		fireEvent("oncamerastopped", detail);
	}
	
	/**
	 * 拍照方法，供前端调用
	 * @param params 调用参数
	 * @param callback 回调函数
	 */
	@UniJSMethod
	public void takePicture(JSONObject params, UniJSCallback callback) {
		// params is not read; the result goes back only through the callback, and only the
		// not-initialized case also fires oncaptureerror.
		takePhoto(callback);
	}

	/**
	 * 切换前置和后置摄像头。
	 */
	@UniJSMethod
	public void switchCamera() {
		// Before the provider arrives or after stopCamera, this does nothing, fires no event and
		// keeps the current selector.
		if (cameraProvider == null) {
			return;
		}
		
		// 切换摄像头选择
		cameraSelector = cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA ? 
				CameraSelector.DEFAULT_FRONT_CAMERA : CameraSelector
				.DEFAULT_BACK_CAMERA;
		
		// 重新绑定相机用例
		cameraProvider.unbindAll();
		// If bindToLifecycle throws IllegalArgumentException because the device lacks the chosen
		// lens, only oncameraerror is fired and the method returns before oncameraswitched.
		try {
			bindCameraUseCases();
		} catch (IllegalArgumentException e) {
			// 设备没有所选的摄像头
			Log.e(TAG, "切换摄像头失败: " + e.getMessage(), e);
			HashMap<String, Object> eventData = new HashMap<>();
			HashMap<String, Object> data = new HashMap<>();
			eventData.put("error", "切换摄像头失败: " + e.getMessage());
			data.put("detail", eventData);
			fireEvent("oncameraerror", data);
			return;
		}
		
		// 给h5发送相机切换事件
		HashMap<String, Object> detail = new HashMap<>();
		HashMap<String, Object> eventData = new HashMap<>();
		// Selectors are compared by identity with DEFAULT_BACK_CAMERA, so any other selector is
		// reported as "front".
		eventData.put("camera", cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA ? "back" : "front");
		detail.put("detail", eventData);
		fireEvent("oncameraswitched", detail);
	}

	/**
	 * 获取相机当前的状态信息。
	 */
	@UniJSMethod
	public void getCameraStatus() {
		// 给h5发送状态信息事件
		HashMap<String, Object> detail = new HashMap<>();
		HashMap<String, Object> eventData = new HashMap<>();
		// Only isCameraInitialized is reported, so a start still waiting for the provider reads as
		// false.
		eventData.put("initialized", isCameraInitialized);
		eventData.put("camera", cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA ? "back" : "front");
		detail.put("detail", eventData);
		fireEvent("oncamerastatusreceived", detail);
	}


	/**
	 * 检查应用是否已获得必要的相机权限。
	 * 会在启动相机前进行检查。
	 * @return 如果权限已授予，返回 true，否则返回 false。
	 */
	private boolean checkPermissions() {
		// 这里仅检查相机权限，不发起动态权限请求。
		return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager
				.PERMISSION_GRANTED;
	}

	/**
	 * 初始化 CameraX 相机。
	 */
	private void initializeCamera() {
		// Together with the check in startCamera, this keeps a second getInstance request from
		// being issued while one is pending or the camera is bound.
		if (isCameraStarting || (isCameraInitialized && cameraProvider != null)) {
			// 已初始化或正在初始化则直接返回
			return;
		}
		isCameraStarting = true;
		// The component's context is cast to LifecycleOwner; bindToLifecycle ties the use cases to
		// that lifecycle.
		lifecycleOwner = (LifecycleOwner) getContext();
		
		// 获取相机提供者
		ListenableFuture<ProcessCameraProvider> cameraProviderFuture = 
				ProcessCameraProvider.getInstance(getContext());
		
		// The listener runs on the main-thread executor, so the flag checks, the bind and the
		// event firing all happen on the UI thread.
		cameraProviderFuture.addListener(() -> {
			// If stopCamera ran before the future completed, releaseResources has cleared this
			// flag and the provider result is dropped without binding.
			if (!isCameraStarting) {
				// 初始化完成前相机已被停止
				return;
			}
			isCameraStarting = false;
			try {
				// 获取相机提供者实例
				cameraProvider = cameraProviderFuture.get();
				
				// 绑定相机用例
				bindCameraUseCases();
				// Set only after a successful bind, so any failure leaves it false and a later
				// startCamera tries again.
				isCameraInitialized = true;
				
				// 发送相机就绪事件
				HashMap<String, Object> detail = new HashMap<>();
				HashMap<String, Object> eventData = new HashMap<>();
				eventData.put("message", "相机已就绪");
				detail.put("detail", eventData);
				fireEvent("oncameraready", detail);
				
			} catch (ExecutionException | InterruptedException | IllegalArgumentException e) {
				// Provider failures arrive wrapped in ExecutionException, so the cause is
				// inspected; an IllegalArgumentException from bindToLifecycle goes to the else
				// branch.
				if (e.getCause() instanceof CameraUnavailableException) {
					// 相机无法使用，可能是硬件问题或驱动问题
					// 可能是其他应用正在使用，或者设备不支持
					Log.e(TAG, "相机无法使用：可能是硬件故障、驱动错误或被其他应用占用。", e);
					// A Toast is allowed here because this listener runs on the main thread.
					Toast.makeText(getContext(), "相机无法使用：可能是硬件故障、驱动错误或被其他应用占用。", Toast.LENGTH_LONG).show();
				} else {
					// 处理执行异常、中断异常，或设备没有所选的摄像头
					Log.e(TAG, "相机初始化失败: " + e.getMessage(), e);
				}

				Log.e(TAG, "相机初始化失败: " + e.getMessage());


				// 给h5发送发送相机初始化错误事件
				HashMap<String, Object> eventData = new HashMap<>();
				HashMap<String, Object> data = new HashMap<>();
				// Every failure path ends here, giving the page oncameraerror with the exception
				// message.
				eventData.put("error", "相机初始化失败: " + e.getMessage());
				data.put("detail", eventData);
				fireEvent("oncameraerror", data);
			}
		}, ContextCompat.getMainExecutor(getContext()));
	}




	/**
	 * 绑定相机用例（预览和拍照）到生命周期。
	 * 这是使相机工作的核心。
	 */
	private void bindCameraUseCases() {
		// Returns silently with nothing bound when called before initialization. Both use cases
		// share one selector: 4:3 first, then 640x480, falling back to the closest larger size and
		// then a smaller one.
		if (cameraProvider == null || lifecycleOwner == null) {
			return;
		}

		// 定义分辨率策略
		ResolutionSelector resolutionSelector = new ResolutionSelector.Builder()
				// 1. 设置宽高比策略
				.setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)  // 优先使用 4:3 宽高比

				// 2. 设置分辨率策略
				.setResolutionStrategy(new ResolutionStrategy(
						new Size(640, 480), // 优先使用 640x480 分辨率
						ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
				))
				.build();

		// 预览用例
		Preview preview = new Preview.Builder()
				.setResolutionSelector(resolutionSelector)
				.build();
		
		// 设置预览视图
		preview.setSurfaceProvider(previewView.getSurfaceProvider());
		
		// 拍照用例
		imageCapture = new ImageCapture.Builder()
				.setResolutionSelector(resolutionSelector)
				.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
				.build();
		
		// 绑定生命周期、相机选择器和用例，使相机可以被使用。
		cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageCapture);
	}
	
	/**
	 * 拍摄照片。
	 * @param callback 拍照完成后的回调。
	 */
	private void takePhoto(UniJSCallback callback) {
		// imageCapture is null before the first bind and after releaseResources; the same error
		// map goes to both the event and the callback.
		if (imageCapture == null) {
			//给h5发送拍照错误事件
			HashMap<String, Object> eventData = new HashMap<>();
			HashMap<String, Object> data = new HashMap<>();
			eventData.put("error", "相机未初始化");
			data.put("detail", eventData);
			fireEvent("oncaptureerror", data);
			if (callback != null) {
				callback.invoke(data);
			}
			return;
		}

		// 生成文件名和路径
		// 格式化当前时间，用作文件名
		String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
		// The pattern gives names like IMG_ followed by an eight-digit date, a six-digit time and
		// three milliseconds digits, so shots within the same second still get different names.
		String fileName = "IMG_" + timestamp + ".jpg";

		// 这里的路径位于应用的私有外部存储目录下，卸载应用后会自动删除
		ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(new File(getOutputDirectory(), fileName))
				.build();

		// 执行拍照操作
		imageCapture.takePicture(
				outputFileOptions,
				cameraExecutor, // 使用专用线程池，避免阻塞主线程
				new ImageCapture.OnImageSavedCallback() {
					@Override
					public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
						// onImageSaved runs on cameraExecutor, not the main thread; if the
						// component has lost its context, the callback is never invoked.
						if (getContext() == null) {
							return;
						}
						
						// 创建完整的Uri并通过回调返回
						Uri savedUri = Uri.fromFile(new File(getOutputDirectory(), fileName));
						HashMap<String, Object> eventData = new HashMap<>();
						HashMap<String, Object> data = new HashMap<>();
						eventData.put("path", savedUri.toString());
						eventData.put("fileName", fileName);
						// timestamp is the formatted string used in the file name, not epoch
						// milliseconds.
						eventData.put("timestamp", timestamp);
						data.put("detail",eventData);
						// 通过回调返回结果
						if (callback != null) {
							callback.invoke(data);
						}
						Log.d(TAG, "照片保存成功: " + savedUri);

					}

					@Override
					public void onError(@NonNull ImageCaptureException exception) {
						// Capture errors go only to the log and the callback; no event is fired
						// here.
						Log.e(TAG, "拍照失败: " + exception.getMessage(), exception);
						HashMap<String, Object> eventData = new HashMap<>();
						HashMap<String, Object> data = new HashMap<>();
						eventData.put("error", exception.getMessage());
						data.put("detail", eventData);

						// 通过回调返回错误信息
						if (callback != null) {
							callback.invoke(data);
						}
					}
				}
		);
	}
	
	/**
	 * 获取照片的保存目录（UniApp 应用的 doc/snapshot 目录）。
	 * @return 目录文件对象，无法获取时返回 null。
	 */
	private File getOutputDirectory() {
		Context context = getContext();
		if (context == null) {
			Log.e(TAG, "Context is null, cannot get output directory");
			return null;
		}
		// 使用getExternalFilesDir(null)来定位应用专属的外部存储空间。
		File mediaDir = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is unavailable, and the method then
		// returns null too.
		if(mediaDir == null) {
			return null;
		}

		// 与 files 目录同级：/Android/data/应用包名/apps/<AppID>/doc/snapshot
		File uniAppRootDir = new File(mediaDir.getParentFile(), "apps" + File.separator + appid + File.separator + "doc" + File
				.separator + "snapshot");

		// 确保目录存在，如果不存在则创建
		if (!uniAppRootDir.exists()) {
			uniAppRootDir.mkdirs();
		}

		// Example: if the files directory is /Android/data/<package>/files, then with the default
		// appid the folder is /Android/data/<package>/apps/__UNI__DEFAULT/doc/snapshot.
		return uniAppRootDir;
	}
	
	/**
	 * 释放所有相机相关的资源。
	 */
	public void releaseResources() {
		Log.d(TAG, "释放相机资源");
		
		// unbindAll stops preview and capture; clearing the provider makes switchCamera a no-op
		// and makes startCamera fetch it again.
		if (cameraProvider != null) {
			cameraProvider.unbindAll();
			cameraProvider = null;
		}
		
		imageCapture = null;
		isCameraInitialized = false;
		// Clearing this flag is what cancels a start whose provider future has not completed yet.
		isCameraStarting = false;
	}
	
	@Override
	public void onActivityResume() {
		// Only logs; pausing and resuming the camera is left to the lifecycle passed to
		// bindToLifecycle.
		super.onActivityResume();
		Log.d(TAG, "onActivityResume");
	}
	
	@Override
	public void onActivityPause() {
		super.onActivityPause();
		Log.d(TAG, "onActivityPause");
	}
	
	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		Log.d(TAG, "onActivityDestroy");
		
		// 确保在Activity销毁时释放所有资源
		releaseResources();
		
		// 关闭线程池
		if (cameraExecutor != null) {
			// shutdown lets an already queued save finish but accepts no new capture, and the
			// executor is not created again.
			cameraExecutor.shutdown();
			cameraExecutor = null;
		}
	}
}
