package cn.talnezo.sdk;

///
/// 任务交互接口, 包含启动, 停止方法; 由使用SDK的程序实现
///
public interface TaskInf {
    /**
     * 任务启动, 在单独的线程中执行
     *
     * @param app
     * @throws Exception
     */
    void start(TaskApp app) throws Exception;

    /**
     * 停止任务
     *
     * @param app
     */
    void stop(TaskApp app);
}
