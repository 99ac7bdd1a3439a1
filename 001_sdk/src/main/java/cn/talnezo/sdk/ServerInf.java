package cn.talnezo.sdk;

///
/// 服务交互接口, 包含启动, 停止方法; 由使用SDK的程序实现
///
public interface ServerInf {
    /**
     * 服务启动, 在单独的线程中执行
     *
     * @param app
     * @throws Exception
     */
    void start(ServerApp app) throws Exception;

    /**
     * 停止服务
     *
     * @param app
     */
    void stop(ServerApp app);
}
