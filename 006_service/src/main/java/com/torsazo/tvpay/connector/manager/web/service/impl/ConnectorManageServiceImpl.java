/*
 * Mirrors the connector registry table, read and written through ConnectorRegistStatusService, as
 * an in-memory map from connector name to ConnectorGroup, and routes each client request to the
 * group named in it once the bank status service accepts the bank code. A background thread
 * started in afterPropertiesSet repeats a full sync on every interval: it merges registry rows
 * into the groups and drops group members whose URI no longer appears in the table. The add and
 * delete methods change both the table and the map, while the list and query methods read only the
 * table. Bank filters match service-list strings position by position, and bank edits are
 * forwarded to ConnectorBankStatusService. Spring must inject both services and a bean factory
 * that is a DefaultListableBeanFactory, because that cast is made whenever a group is created.
 */
package com.torsazo.tvpay.connector.manager.web.service.impl;

import com.torsazo.tvpay.connector.ClusterConnector;
import com.torsazo.tvpay.connector.manager.web.service.ConnectorBankStatusService;
import com.torsazo.tvpay.connector.manager.web.service.ConnectorEntity;
import com.torsazo.tvpay.connector.manager.web.service.ConnectorGroup;
import com.torsazo.tvpay.connector.manager.web.service.ConnectorManageService;
import com.torsazo.tvpay.connector.manager.web.service.ConnectorRegistStatusService;
import com.torsazo.tvpay.domain.entity.ConnectorBankStatus;
import com.torsazo.tvpay.domain.entity.ConnectorRegistStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * 连接器管理器
 */
public class ConnectorManageServiceImpl implements ConnectorManageService, InitializingBean, DisposableBean, BeanFactoryAware {
    
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    private ConnectorBankStatusService connectorBankStatusService;
    
    private ConnectorRegistStatusService connectorRegistStatusService;

    /**
     * Set by Spring through setBeanFactory. Every new ConnectorGroup receives it cast to
     * DefaultListableBeanFactory, so any other factory type makes group creation throw
     * ClassCastException.
     */
    private BeanFactory beanFactory = null; // 保存 Spring bean 容器引用
    
    /**
     * Keyed by connector name and shared by request threads and the sync thread. The synchronized
     * wrapper covers single get and put calls but not iteration, which is why every loop over the
     * groups first copies values() into a new list.
     */
    private Map<String, ConnectorGroup> connectorGroupMap = Collections.synchronizedMap(new HashMap<String, ConnectorGroup>());
    
    /**
     * Cleared by the first call to process, which then loads every registry row into groups before
     * routing.
     */
    private boolean firstUse = true;
    
    /**
     * Bank code that marks a connector as tied to no bank. Both bank-filter queries skip rows that
     * carry it.
     */
    private final String NONE_BANK_CONNECTOR = "none-bank";
    
    /**
     * Copied into the sync thread when afterPropertiesSet runs, so a later setSynchonizeInterval
     * call does not change the running thread.
     */
    private int synchonizeInterval = 60000; // 同步连接器状态表间隔(毫秒)
    
    /**
     * Held only so that destroy can interrupt the thread.
     */
    private Thread synchonizedConnectorThread = null;

    /**
     * This thread runs until destroy interrupts it. A failed cycle is logged and retried after the
     * interval.
     */
    private class SynchonizedConnectorThread extends Thread {
    	
    	private ConnectorManageServiceImpl cms = null;
    	/**
    	 * The default is always replaced by the constructor argument.
    	 */
    	private int interval = 60000;
    	
    	public SynchonizedConnectorThread(ConnectorManageServiceImpl cms, int interval) {
    		this.cms = cms;
    		this.interval = interval;
    	}
    	
    	/**
    	 * 连接器将状态数据写入到连接器状态表，该线程将定时轮询连接器状态表，
    	 * 将新注册的连接器添加到连接器管理器，将不可用的连接器从连接器管理器删除
    	 */
    	public void run() {
    		while(true) {
    			try {
    				// Each pass fetches the service from the manager instead of caching it, so it
    				// sees whatever is set at that moment.
    				ConnectorRegistStatusService crss = cms.getConnectorRegistStatusService();
    				// 查询连接器状态表中的所有纪录
    				List<ConnectorRegistStatus> crsList = crss.queryTotalConnectors();
    				
    				// 查询并复制连接器状态表中的连接器数据至集合
        			List<ConnectorEntity> crsCeList = new ArrayList<ConnectorEntity>(); 
        			// Each row has two uses: it is collected into crsCeList for the removal pass
        			// below, and it is merged into its group, which is created on demand.
        			for (ConnectorRegistStatus crs:crsList) {
        				ConnectorEntity ce = crss.copyProperties2Entity(crs);
        		        
        		        crsCeList.add(ce);

                        // 重新从连接器管理器中取得给定名称的连接器组
                        ConnectorGroup cg = cms.getConnectorGroupMap().get(ce.getName());
                        
                        // 连接器管理器中没有给定连接器名称的连接器组，则重新创建一个同名的连接器组，
                        if(cg == null) {
                        	// Built the same way as in process and the add methods, from the
                        	// manager's bean factory cast to DefaultListableBeanFactory.
                        	cg = new ConnectorGroup((DefaultListableBeanFactory) cms.getBeanFactory());
                            cms.getConnectorGroupMap().put(ce.getName(), cg);
                        }
                        
                        // 将此连接器实例添加到连接器组中 (如果存在则不重复添加)
                        if(!cg.isExistConnectorEntity(ce)) {
                            cg.addConnector(ce);
                        }
        				
        			}
        			
        			// 通过集合同步 删除 连接器管理器中已不在连接器状态表中的连接器
        			// 遍历连接器管理器中的所有连接器
        			for (ConnectorGroup cg:new ArrayList<ConnectorGroup>(cms.getConnectorGroupMap().values())) {
        				// The loop runs over a copy of the group values so that other threads can
        				// add groups during the pass. Members to remove are collected first and
        				// removed afterwards, which keeps the group's connector collection
        				// unchanged while it is being iterated.
        				List<ConnectorEntity> deleteList = new ArrayList<ConnectorEntity>();
        				// 遍历连接器组中的所有连接器
        				for (ConnectorEntity ce:cg.getConnectors()) {
        					boolean ceExist = false;
        					// crsCeList 中是连接器状态表中的连接器列表
        					for (ConnectorEntity cex:crsCeList) {
        						// A member is matched by URI string, not by id. A member stays in
        						// its group as long as any registry row has the same URI, even
        						// when that row's id differs.
        						if (ce.getUriString().equals(cex.getUriString())) {
        							ceExist = true;
        							break;
        						}
        					}
    						// An emptied group stays in the map here, whereas deleteConnector
    						// removes a group once it has no members.
    						if (!ceExist) {
    							deleteList.add(ce);
    						}
        				} // end for 
        				
        				// Removal is by id, so the group must index its members by the same id
        				// strings that were set when they were added.
        				for (ConnectorEntity s:deleteList) {
        					cg.removeConnector(s.getId());
        				}
        				
        			}
    			} catch (Exception e) {
    				// An exception anywhere in the pass ends that pass early. Groups and members
    				// already added or removed keep those changes.
    				logger.error("\u8fde\u63a5\u5668\u72b6\u6001\u901a\u8fc7\u5931\u8d25\uff01", e);
    			}
    			
    			try {
					// The sleep runs after both successful and failed passes, so a pass starts at
					// most once per interval after the previous one ends.
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					// Interruption during the sleep is the only way the loop exits.
					return;
				}
    		}
    	}
    	
    	
    }

    // 根据连接器中的bankCode，bankName，name，serviceName，ip，port
    // 从连接器注册表中查询，判断是否存在重复注册的连接器
    private boolean checkRepeatConnectorEntity(ConnectorEntity ce) {
    	// Builds an example row from six fields of the entity, so two connectors count as
    	// duplicates only when all six fields match.
    	ConnectorRegistStatus crs = new ConnectorRegistStatus();
    	crs.setBankCode(ce.getBankCode());
    	crs.setBankName(ce.getBankName());
    	crs.setConnectorName(ce.getName());
    	crs.setConnectorServiceName(ce.getServiceName());
    	crs.setIp(ce.getConnectorHost());
    	// The port is kept as a string on the entity. A non-numeric port throws
    	// NumberFormatException here, and each caller catches it in its own catch-all block.
    	crs.setPort(Integer.valueOf(ce.getConnectorPort()));
    	return connectorRegistStatusService.checkConnectorExist(crs);
    }
    
    // 根据连接器中的bankCode，bankName，name，serviceName，ip，port
    // 从连接器注册表中查询，判断存在重复连接器的id
    private long getConnectorEntityId(ConnectorEntity ce) {
    	// Uses the same six-field example as checkRepeatConnectorEntity. Callers invoke it only
    	// after that check has reported a duplicate.
    	ConnectorRegistStatus crs = new ConnectorRegistStatus();
    	crs.setBankCode(ce.getBankCode());
    	crs.setBankName(ce.getBankName());
    	crs.setConnectorName(ce.getName());
    	crs.setConnectorServiceName(ce.getServiceName());
    	crs.setIp(ce.getConnectorHost());
    	crs.setPort(Integer.valueOf(ce.getConnectorPort()));
    	return connectorRegistStatusService.getConnectorIdByExample(crs);
    }    

	/**
	 * Registers into the table only. The map gains the connector later, through the sync thread or
	 * the first process call.
	 */
	@Override
	@Deprecated
	public Map<String, Object> regist(Map<String, Object> params) {
		// The parameters are cast to String, so a value of any other type throws
		// ClassCastException, which turns into result "failed".
		Map<String, Object> ret = new HashMap<String, Object>();
		try {
			String name = (String)params.get("name");
			String connectorHost = (String)params.get("connectorHost");
			String connectorPort = (String)params.get("connectorPort");
			String serviceName = (String)params.get("serviceName");
			String serviceList = (String)params.get("_serviceList");
			ConnectorEntity ce = new ConnectorEntity(null, name, connectorHost, connectorPort,
								serviceName, serviceList);
			if (!checkRepeatConnectorEntity(ce)) {
				long conId = connectorRegistStatusService.registConnector(ce); // 注册连接器到连接器注册表
				// An id greater than zero counts as success. Zero or a negative id gives result
				// "failed".
				if (conId > 0) {
					ret.put("result", "ok");
					ret.put("uid", conId);
				} else {
					logger.error("\u6ce8\u518c\u5931\u8d25");
					ret.put("result", "failed");
				}
			} else {
				// A duplicate yields a map holding only "desc", with no "result" or "uid" key.
				ret.put("desc", "\u91cd\u590d\u6ce8\u518c\uff01");
			}
		} catch (Exception e) {
			logger.error("\u6ce8\u518c\u5931\u8d25", e);
			ret.put("result", "failed");
		}
		
		return ret;
	}
	
	/**
	 * Deletes only the table row. The group member disappears on the sync pass that no longer
	 * finds its URI in the table.
	 */
	@Override
	@Deprecated
	public Map<String, Object> unRegist(Map<String, Object> params) {
		Map<String, Object> ret = new HashMap<String, Object>();
		try {
			// The uid must arrive as a String; other types fail the cast and give result "failed".
			String uid = (String)params.get("uid");
			boolean isDelOk = connectorRegistStatusService.unregistConnector(uid);// 根据id从连接器注册表中删除连接器
			if (isDelOk) {
				ret.put("result", "ok");
				ret.put("uid", uid);
			} else {
				ret.put("result", "failed");
			}
		} catch (Exception e) {
			logger.error("\u53d6\u6d88\u6ce8\u518c\u5931\u8d25", e);
			ret.put("result", "failed");
		}
		
		return ret;
	}

    /**
     * 处理代理客户请求
     */ 
	@Override
	public Map<String, Object> process(Map<String, Object> params) {
		
        // 当管理器第一次被使用时，重新从数据库中加载连接器列表并构造连接器组
        if(firstUse) {
        	// The flag is cleared before the load, so a load that throws reaches the caller and is
        	// not repeated on later calls. The sync thread still fills the map on its own
        	// schedule.
        	firstUse = false;

            // 连接器状态表中查询所有纪录
            List<ConnectorRegistStatus> ceMap = connectorRegistStatusService.queryTotalConnectors();

            // 查询并创建连接器中间对象
            for (ConnectorRegistStatus entry:ceMap) {
                ConnectorEntity ce = connectorRegistStatusService.copyProperties2Entity(entry);

                // 重新从连接器管理器中取得给定名称的连接器组
                ConnectorGroup cg = connectorGroupMap.get(ce.getName());
                
                // 连接器管理器中没有给定连接器名称的连接器组，则重新创建一个新的同名连接器组，
                if(cg == null) {
                    // Groups are created lazily, one per distinct connector name found in the
                    // table.
                    cg = new ConnectorGroup((DefaultListableBeanFactory) beanFactory);
                    connectorGroupMap.put(ce.getName(), cg);
                }
                
                // 将此连接器实例添加到连接器组中
                cg.addConnector(ce);
            }
        }
		
        // 取得客户端请求的连接器名称
        String connectorName = (String)params.get("connectorName");
        
        // 从连接器管理器中取得给定名称的连接器组
        ConnectorGroup cg = connectorGroupMap.get(connectorName);
        // Null comes back in three cases: an unknown connector name, a bank code the bank status
        // service rejects, or a null result from the group itself.
        if(cg != null) {
        	// 银行连接器不可用则直接返回null
        	if (!connectorBankStatusService.checkBankConnectorCanUsed((String) params.get("BANK_CODE"))) {
        		logger.error("\u8bf7\u6c42\u7684 \u94f6\u884c\u8fde\u63a5\u5668[ "+params.get("BANK_CODE")+" ]\u4e0d\u53ef\u7528!");
        		return null;
        	}
            // The whole params map, including connectorName and BANK_CODE, is handed to the group
            // unchanged.
            return cg.process(params);
        } else {
            logger.error("\u8fde\u63a5\u5668["+ connectorName +"]\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u8fde\u63a5\u5668\u7ba1\u7406\u4e2d\u662f\u5426\u5df2\u6dfb\u52a0\u6216\u6ce8\u518c\u5bf9\u5e94\u7684\u8fde\u63a5\u5668!");
        }

        return null;
	}

	@Override
	public List<ConnectorEntity> listConnectors() {		
		try {
			// Reads the table, not the map, so the result reflects registered rows even before the
			// sync thread has run.
			List<ConnectorEntity> ret = new ArrayList<ConnectorEntity>();
			List<ConnectorRegistStatus> ceMap = connectorRegistStatusService.queryTotalConnectors();

			for(ConnectorRegistStatus ces:ceMap) {
				boolean existSameName = false;
				ConnectorEntity ce = connectorRegistStatusService.copyProperties2Entity(ces);
				// Each entity is inserted right after the first earlier entity with the same name.
				// Rows A1, B1, A2, A3 therefore come out as A1, A3, A2, B1: same names stay
				// together, but later rows of a name precede earlier ones.
				for(int i=0; i<ret.size(); i++) {
					ConnectorEntity cx = ret.get(i);
					// 同名放到一起
					if(cx.getName().equals(ce.getName())) {
						// The loop breaks after the insert, so the shifted list is not scanned
						// again.
						ret.add(i + 1, ce);
						existSameName = true;
						break;
					}
				}
				
				if(!existSameName) {
					ret.add(ce);
				}
			}
			
			return ret;
		} catch (Exception e) {
			logger.error("\u83b7\u53d6\u8fde\u63a5\u5668\u5217\u8868\u5931\u8d25", e);
		}
		
		return null;
	}

	@Override
	public List<String> listConnectorNames() {
		try {
			// Collects distinct names in the order they are first seen. contains is a linear scan,
			// so the cost grows with the square of the number of names.
			List<String> ret = new ArrayList<String>();
			List<ConnectorRegistStatus> ceMap = connectorRegistStatusService.queryTotalConnectors();
			for(ConnectorRegistStatus value:ceMap) {
				ConnectorEntity ce = connectorRegistStatusService.copyProperties2Entity(value);
				if(!ret.contains(ce.getName())) {
					ret.add(ce.getName());
				}
			}
			
			return ret;
		} catch (Exception e) {
			logger.error("\u83b7\u53d6\u8fde\u63a5\u5668\u540d\u79f0\u5217\u8868\u5931\u8d25", e);
			return null;
		}
	}	

	@Override
	public List<ConnectorEntity> getConnectors(String connectorName) {
		try {
			// Reads from the table through a name query, independent of the in-memory groups.
			List<ConnectorEntity> ret = new ArrayList<ConnectorEntity>();
			List<ConnectorRegistStatus> ceMap = connectorRegistStatusService.getConnectors(connectorName);
			for(ConnectorRegistStatus value:ceMap) {
				ConnectorEntity ce = connectorRegistStatusService.copyProperties2Entity(value);
				ret.add(ce);				
			}
			return ret;
		} catch (Exception e) {
			logger.error("\u83b7\u53d6\u6307\u5b9a\u8fde\u63a5\u5668\u540d\u79f0\u7684\u8fde\u63a5\u5668\u5931\u8d25", e);
			return null;
		}
	}

	/**
	 * Returns the converted row, or null when the lookup or the conversion throws.
	 */
	@Override
	public ConnectorEntity getConnector(String connectorId) {
		try {
			ConnectorRegistStatus crs = connectorRegistStatusService.getConnector(connectorId); // 根据连接器注册表id（连接器id）查询纪录
			return connectorRegistStatusService.copyProperties2Entity(crs);
		} catch (Exception e) {
			logger.error("\u83b7\u53d6\u6307\u5b9a\u8fde\u63a5\u5668ID\u7684\u8fde\u63a5\u5668\u5931\u8d25", e);
		}
		return null;
	}
	
	/**
	 * Unlike addConnector, a new connector is not written to the table here; the remote connector
	 * is asked to register itself.
	 */
	@Override
	public void manualAddConnector(ConnectorEntity connectorEntity) {
		try {
			// The lock is the argument object itself, so it orders only those calls that pass the
			// same instance.
			synchronized (connectorEntity) {
				// For a new connector the map is left unchanged. A table row that appears later is
				// merged in by the sync thread.
				if (!checkRepeatConnectorEntity(connectorEntity)) {
					String targetBankCode = connectorEntity.getBankCode();
					String connectorHost = connectorEntity.getConnectorHost();
					String connectorPort = connectorEntity.getConnectorPort();
					String connectorName = connectorEntity.getName();
					String serviceList = connectorEntity.getServiceList();
					String bankName = connectorEntity.getBankName();
					String serviceName = connectorEntity.getServiceName();
					
			    	StringBuffer sbuff = new StringBuffer();
			    	sbuff.append("http://").append(connectorHost).append(":").append(connectorPort).
			    		append("/").append(serviceName).append("/remote/SpringHttpService");
			    	String uri = sbuff.toString(); // 加载连接器的Uri，格式如：http://127.0.0.1:8080/ts/remote/SpringHttpService
			    	
			    	HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();// 获取HttpInvoker客户端远程服务代理
			    	factory.setServiceInterface(ClusterConnector.class);// 设置要本地调用的远程 Service 接口
			        factory.setServiceUrl(uri);// 设置 HTTP Invoker 服务器的 Url 即远程服务所在的链接
			        // afterPropertiesSet must run before getObject, because the proxy is built
			        // only once the interface and URL are set.
			        factory.afterPropertiesSet();
			        
			        ClusterConnector remoteConnector = (ClusterConnector)factory.getObject();
			        
			        Map<String, Object> input = new HashMap<String, Object>();	
			        // The keys follow the remote reRegist contract, which differs from the
			        // camel-case field names used elsewhere in this class.
			        input.put("BANK_CODE", targetBankCode);
			        input.put("SERVER_HOST", connectorHost);
			        input.put("SERVER_PORT", connectorPort);
			        input.put("SERVICE_NAME", serviceName); // get remoteconnector ServiceName
			        input.put("SERVICE_LIST", serviceList);
			        input.put("BANK_NAME", bankName);
			        input.put("CONNECTOR_NAME", connectorName);
			        
			        // The return skips the duplicate path below, so a new connector is never also
			        // added to a local group in this call.
			        remoteConnector.reRegist(input);
					return;
				} 
				
				// Duplicate path: the existing table id is set on this entity before it joins its
				// group, so removal by id in the sync pass or deleteConnector can find it.
				long idx = getConnectorEntityId(connectorEntity);
				logger.error("\u8282\u70b9["+connectorEntity.getName()+"]\u91cd\u590d\u6dfb\u52a0\uff01");
				// 重新从连接器管理器中取得给定名称的连接器组
				ConnectorGroup cg = connectorGroupMap.get(connectorEntity.getName());
				
				// 连接器管理器中没有给定连接器名称的连接器组，则重新创建一个新的同名连接器组，
				if(cg == null) {
					cg = new ConnectorGroup((DefaultListableBeanFactory) beanFactory);
					connectorGroupMap.put(connectorEntity.getName(), cg);
				}
				// 将此连接器实例添加到连接器组中
	    		connectorEntity.setId(String.valueOf(idx));
				// Added without the isExistConnectorEntity check used by the sync thread.
				cg.addConnector(connectorEntity);				
			}
		} catch (Exception e) {
			logger.error("\u6dfb\u52a0\u8fde\u63a5\u5668\u5931\u8d25", e);
		}		
	}		
	
	/**
	 * Returns the table id of the connector, whether it was newly registered or already present,
	 * or 0 on failure.
	 */
	@Override
	public long addConnector(ConnectorEntity connectorEntity) {
		try {
			// Same per-instance locking as manualAddConnector.
			synchronized (connectorEntity) {
				// 如果存在则先取得连接器注册表中的id再取得连接器组再将连接器添加至连接器组					  
				if (checkRepeatConnectorEntity(connectorEntity)) {
					long idx = getConnectorEntityId(connectorEntity);
					logger.error("\u8282\u70b9["+connectorEntity.getName()+"]\u91cd\u590d\u6dfb\u52a0\uff01");
					// 重新从连接器管理器中取得给定名称的连接器组
					ConnectorGroup cg = connectorGroupMap.get(connectorEntity.getName());
					
					// 连接器管理器中没有给定连接器名称的连接器组，则重新创建一个新的同名连接器组，
					if(cg == null) {
						cg = new ConnectorGroup((DefaultListableBeanFactory) beanFactory);
						connectorGroupMap.put(connectorEntity.getName(), cg);
					}
					
					// 将此连接器实例添加到连接器组中
		    		connectorEntity.setId(String.valueOf(idx));
					cg.addConnector(connectorEntity);
					
					// An existing connector yields its existing id, and no new row is written.
					return idx;
				} else {
					// The row is written first. The entity enters a group only when the returned
					// id is positive, so the map never holds a connector with no row.
					long conId = connectorRegistStatusService.registConnector(connectorEntity); // 注册连接器到连接器注册表
					if(conId > 0) {	
						// 重新从连接器管理器中取得给定名称的连接器组
						ConnectorGroup cg = connectorGroupMap.get(connectorEntity.getName());
						
						// 连接器管理器中没有给定连接器名称的连接器组，则重新创建一个新的同名连接器组，
						if(cg == null) {
							cg = new ConnectorGroup((DefaultListableBeanFactory) beanFactory);
							connectorGroupMap.put(connectorEntity.getName(), cg);
						}
						
						// 将此连接器实例添加到连接器组中
			    		connectorEntity.setId(String.valueOf(conId));
						cg.addConnector(connectorEntity);
						
						return conId;
					}		
				}
			}
		} catch (Exception e) {
			logger.error("\u6dfb\u52a0\u8fde\u63a5\u5668\u5931\u8d25", e);
		}
		// Reached when registration returns zero or less, or when anything above throws, so
		// callers cannot tell those two cases apart.
		return 0;
	}

	/**
	 * Removes the connector from its group first, drops the group if it becomes empty, then
	 * deletes the table row.
	 */
	@Override
	public void deleteConnector(String connectorId) {
		try {
			// 加对象锁
			synchronized (connectorId) {
				// The lock above is the id string object, so two calls with equal but distinct
				// String instances do not exclude each other.
				ConnectorRegistStatus crs = connectorRegistStatusService.getConnector(connectorId);
		        ConnectorEntity ce = connectorRegistStatusService.copyProperties2Entity(crs);
		        // When the copied entity is null, neither the map nor the table is touched.
		        if(ce != null) {
		            // 重新从连接器管理器中取得给定名称的连接器组
		            ConnectorGroup cg = connectorGroupMap.get(ce.getName());
		            
		            // 将此连接器实例从连接器组中移除
		            if(cg != null) {
		                // The group is searched by the id passed in, which matches the id set on
		                // entities by the add paths and the table loads.
		                cg.removeConnector(connectorId);
		                if (cg.getConnectors().size() == 0) {
		                    connectorGroupMap.remove(ce.getName());
		                }
		            }
		        	// 在连接器注册表中删除该连接器
	                boolean isDeleteSuccess = connectorRegistStatusService.unregistConnector(connectorId);
	                // A failed table delete is only warned about. The row stays, and the next sync
	                // pass re-adds the connector to a group.
	                if (!isDeleteSuccess) {
	                	logger.warn("\u5220\u9664\u8fde\u63a5\u5668\u4e0d\u6210\u529f\uff01");
	                }
		        }				
			}
		} catch (Exception e) { 
			logger.error("\u5220\u9664\u8fde\u63a5\u5668\u5931\u8d25", e);
		}
	}

	/**
	 * Changes only the table row; the in-memory groups are not updated here.
	 */
	@Override
	public void updateConnectorState(String connectorId, int state) {
		// 修改注册连接器状态数据
		boolean isUpdateSuccess = connectorRegistStatusService.modifyConnectorRegistStatus(connectorId, (short)state);
		if (!isUpdateSuccess) {
			logger.error("\u66f4\u65b0\u8fde\u63a5\u5668["+connectorId+" ]\u72b6\u6001\u5931\u8d25");
		}
	}
	
	/**
	 * 检查连接器的状态
	 */
	@Override
	public void checkServiceStatus() {
		// Iterates over a copy so that concurrent map changes do not disturb the loop. Each group
		// tests its own connectors.
		for(ConnectorGroup cg:new ArrayList<ConnectorGroup>(connectorGroupMap.values())) {
			cg.testConnectors();
		}
	}

	/**
	 * 	支持给定serviceList中的 任意一个 
	 */
	@Override
	@Deprecated
	public List<Map<String, Object>> getSupportAnyServiceBankConnectors(long serviceList) {
		// Always returns null.
		return null;
	}
     
	// 支持给定SERVICE_LIST中的任意一个
	// serviceList 字符串比较规则 
	// 	单位字符串比较的时候 如果0 即该位不存在，如果 1或者 目标串和比较列表对应连接器关键字相同 ，则比较成立
	// 整个字符串比较的时候：如果任何一位满足条件（成立），则判定两个字符串满足条件，
	@Override
	public List<Map<String, Object>> getSupportAnyServiceBankConnectors(String serviceListBitmap)
	{
		// Records banks that already produced an entry, so each bank appears at most once. The
		// first matching registry row in table order wins.
		List<String> checkedBankCodeList = new ArrayList<String>();
    	try 
    	{
			List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();			
			List<ConnectorRegistStatus> ceMap = connectorRegistStatusService.queryTotalConnectors();
			
			// Output order follows this ordered bank list, not registry order. Each bank scans
			// every row, so the cost is banks times rows, and each row is converted again for
			// every bank.
			List<ConnectorBankStatus> orderList = connectorBankStatusService.queryBankListByOrder();
			for (ConnectorBankStatus tmp:orderList) {
				String bankCode = tmp.getBankCode();
				int bankState = tmp.getStatus();
	    		String bankName = tmp.getBankName();
	    		// 状态不为连接的 银行 跳过
	    		if (bankState != 0) {
	    			continue;
	    		}
				for (ConnectorRegistStatus x:ceMap) 
				{
					// 同时满足 bankCode相同 ，没被检查过，业务列表成立 即可
					ConnectorEntity ce = connectorRegistStatusService.copyProperties2Entity(x);
					// Rows with a null bank code or the none-bank marker never match.
					if (null!=ce.getBankCode() && !ce.getBankCode().equals(NONE_BANK_CONNECTOR)) {
						if (ce.getBankCode().equals(bankCode)) {
							if (!checkedBankCodeList.contains(ce.getBankCode())) {
								if (compareAnyServiceList(serviceListBitmap, ce.getServiceList())) {
									Map<String, Object> m = new HashMap<String, Object>();
					    			m.put("bankCode", ce.getBankCode());
					    			m.put("bankName", bankName);
					    			// state is always 1 in the result; only banks whose status is
					    			// 0 reach this point.
					    			m.put("state", 1);
					    			m.put("supportList", ce.getServiceList());
					    			list.add(m);
					    			checkedBankCodeList.add(ce.getBankCode());
								}
							}
						}
					}
				}
			}
    		
        	// An empty list means no bank matched. Null means a query or a comparison threw.
        	return list;
    	} catch (Exception e) {
    		logger.error("\u83b7\u53d6\u652f\u6301\u6307\u5b9a\u670d\u52a1\u7684\u94f6\u884c\u8fde\u63a5\u5668\u5931\u8d25!", e);
    	}
    	return null;
	}

    // 支持服务列表
	@Override
	public String getConnectorSupportServiceList(String bankCode) 
	{
		// Delegates directly; no map or bank-status check is applied.
		return connectorRegistStatusService.getConnectorSupportServiceList(bankCode);
	}
	
	/**
	 * 支持给定serviceList中的 所有服务
	 */
	@Override
	@Deprecated
	public List<Map<String, Object>> getSupportServiceBankConnectors(long serviceList) {
	    // Always returns null.
	    return null;
	}

	// 支持给定SERVICE_LIST中的所有  
	// serviceList 字符串比较规则 
	// 	单位字符串比较的时候 如果0 即该位不存在，如果 1或者 目标串和比较列表对应连接器关键字相同 ，则比较成立
	// 整个字符串比较的时候：所有位满足，即成立
	@Override
	public List<Map<String, Object>> getSupportServiceBankConnectors(String serviceListBitmap)
	{	
		// Same per-bank de-duplication as the any-service variant. Only the comparison differs.
		List<String> checkedBankCodeList = new ArrayList<String>();
    	try 
    	{
			List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();			
			List<ConnectorRegistStatus> ceMap = connectorRegistStatusService.queryTotalConnectors();

			// 银行列表按order排序
			List<ConnectorBankStatus> orderList = connectorBankStatusService.queryBankListByOrder();
			// Banks with a status other than 0 are skipped before any registry row is examined.
			for (ConnectorBankStatus tmp:orderList) {
				String bankCode = tmp.getBankCode();
				int bankState = tmp.getStatus();
	    		String bankName = tmp.getBankName();
	    		// 状态不为连接的 银行 跳过
	    		if (bankState != 0) {
	    			continue;
	    		}	    		
			
				for (ConnectorRegistStatus x:ceMap) 
				{
					// 同时满足 bankCode相同 ，没被检查过，业务列表成立 即可
					ConnectorEntity ce = connectorRegistStatusService.copyProperties2Entity(x);
					// A row with a null service list makes the comparison's length call throw. The
					// catch below then returns null for the whole query.
					if (null!=ce.getBankCode() && !ce.getBankCode().equals(NONE_BANK_CONNECTOR)) {
						String s = ce.getServiceList();
						if (ce.getBankCode().equals(bankCode)) 
						{
							if (!checkedBankCodeList.contains(ce.getBankCode())) 
							{
								// The target bitmap is passed first, so its '0' and '*' characters
								// control which positions are checked.
								if (compareCompleteServiceList(serviceListBitmap, s)) {
									Map<String, Object> m = new HashMap<String, Object>();
					    			m.put("bankCode", ce.getBankCode()); 	//银行编号
					    			m.put("bankName", bankName);     		//银行名称
					    			m.put("state", 1); 						//状态
					    			m.put("supportList", ce.getServiceList()); //服务列表
					    			list.add(m);
					    			checkedBankCodeList.add(ce.getBankCode());
								}
							}
						}
					}						
				}				
			}						
        	return list;
    	} catch (Exception e) {
    		logger.error("\u83b7\u53d6\u652f\u6301\u6307\u5b9a\u670d\u52a1\u7684\u94f6\u884c\u8fde\u63a5\u5668\u5931\u8d25!", e);
    	}
    	return null;		
	}

	/**
	 * Called by Spring before afterPropertiesSet, so the factory is set before the sync thread
	 * creates any group.
	 */
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	@Override
	public List<ConnectorBankStatus> getBankListOrder() {
		return connectorBankStatusService.queryBankListByOrder();
	}


	@Override
	public void addBank(String code,String name,String desc) {
		// An existing code makes the call return silently, without logging.
		if (!checkConfictBank(code)) {
			ConnectorBankStatus cb = new ConnectorBankStatus();
			cb.setBankCode(code);
			cb.setBankName(name);
			cb.setCreateDate(new Date());
			cb.setFld1(desc);
			// New banks start at status 0, the only status the two service-list queries accept.
			// desc is stored in fld1.
			cb.setStatus(0);
			boolean isAddOk = connectorBankStatusService.addBank(cb);
			if(isAddOk) {
				logger.info("\u6dfb\u52a0\u94f6\u884c"+code+"\u6210\u529f");
			} else {
				logger.info("\u6dfb\u52a0\u94f6\u884c"+code+"\u5931\u8d25");
			}
		}
	}
	
	/**
	 * 是否有冲突的code,如果code存在，则不添加
	 */
	private boolean checkConfictBank(String code) {
		return connectorBankStatusService.checkBankExist(code);
	}


	@Override
	public void deleteBank(String code) {
		// The result only picks the log message; nothing is thrown to the caller.
		boolean isDelOk = connectorBankStatusService.removeBank(code);
		if(isDelOk) {
			logger.info("\u5220\u9664\u94f6\u884c\u6210\u529f bankCode="+code);
		} else {
			logger.info("\u5220\u9664\u94f6\u884c\u5931\u8d25bankCode="+code);
		}
	}


	@Override
	public void editBankState(String code, int state) {
		// Narrowed to short as in updateConnectorState.
		boolean isEditOk = connectorBankStatusService.editBankStatus(code,(short)state);
		if(isEditOk) {
			logger.info("\u4fee\u6539\u94f6\u884c\u72b6\u6001\u6210\u529f bankCode="+code);
		} else {
			logger.info("\u4fee\u6539\u94f6\u884c\u72b6\u6001\u5931\u8d25bankCode="+code);
		}
	}
	
	//调整：该银行在list中的位置
	@Override
	public void editBankOrder(String code, String action) {
		// "up" maps to 0 and "down" to 1. The starting value 2 never reaches the service, because
		// any other action returns first.
		short i = 2;
		if (null!=action && ("up".equals(action) || "down".equals(action))) {
			if ("up".equals(action)) {
				i= 0;
			} else if("down".equals(action)) {
				i = 1;
			}
		} else {
			// Null or unknown actions leave the order unchanged.
			return;
		}		
		connectorBankStatusService.editBankOrder(code,i);
	}

	//---------------------------list比较规则 start-----------------------------------
	// 支持给定SERVICE_LIST中的任意一个
	// serviceList 字符串比较规则 
	// 	单位字符串比较的时候 如果0 即该位不存在，如果 1或者 目标串和比较列表对应连接器关键字相同 ，则比较成立
	// 整个字符串比较的时候：如果任何一位满足条件（成立），则判定两个字符串满足条件，
	private boolean compareAnyServiceList(String targetServicelist, String comparedObj) {
		// Strings of different length never match. An all-'0' target also never matches, since it
		// has no position to test.
		if (comparedObj.length() != targetServicelist.length()) return false;
		
		int len = comparedObj.length();
		// Target positions holding '0' are ignored. Any other position matches when the target has
		// '*', when the two characters are equal, or when the connector has '1'. For target "0*10"
		// and connector "0001", position 1 holds '*', so the result is true.
		for (int i=0; i<len; i++) {
			if (targetServicelist.charAt(i) == '0') {
				continue;
			} else {
				// The first matching position returns true at once. For target "0100" and
				// connector "0010", position 1 compares '1' with '0', no other position is tested,
				// and the result is false.
				if (targetServicelist.charAt(i) == '*' || (targetServicelist.charAt(i) == comparedObj.charAt(i)) || comparedObj.charAt(i) == '1') {
					return true; 
				}
			}
		} // end for
		return false;
	}

	// 支持给定SERVICE_LIST中的所有  
	// serviceList 字符串比较规则 
	// 	单位字符串比较的时候 如果0 即该位不存在，如果 1或者 目标串和比较列表对应连接器关键字相同 ，则比较成立
	// 整个字符串比较的时候：所有位满足，即成立
	private boolean compareCompleteServiceList(String targetServicelist, String comparedObj) {
		// Same position rule as compareAnyServiceList, but every tested position must match.
		if (comparedObj.length() != targetServicelist.length()) return false;
		
		int len = comparedObj.length();
		// count1 counts target positions that are not '0', and count2 counts the ones that match.
		int count1 = 0;
		int count2 = 0;
		for (int i=0; i<len; i++) {
			if (targetServicelist.charAt(i) == '0') 
			{
				continue;
			} else {
				count1++;				
				// For target "1010", connector "1110" matches at positions 0 and 2, giving 2 of 2
				// and true. Connector "1001" fails at position 2, giving 2 and 1 and false.
				if (targetServicelist.charAt(i) == '*' || (targetServicelist.charAt(i) == comparedObj.charAt(i)) || comparedObj.charAt(i) == '1') {
					count2++;
				}				
			}
		} // end for
		
		// An all-'0' target gives 0 and 0 and is true, so every connector with a service list of
		// the same length matches. The any-service variant returns false in that case.
		if (count1 == count2) {
			return true;
		}
		
		return false;
	}	
	//---------------------------list比较规则 end-----------------------------------
	
	public ConnectorBankStatusService getConnectorBankStatusService() {
		return connectorBankStatusService;
	}

	public void setConnectorBankStatusService(ConnectorBankStatusService connectorBankStatusService) {
		this.connectorBankStatusService = connectorBankStatusService;
	}

	public ConnectorRegistStatusService getConnectorRegistStatusService() {
		return connectorRegistStatusService;
	}

	public void setConnectorRegistStatusService(ConnectorRegistStatusService connectorRegistStatusService) {
		this.connectorRegistStatusService = connectorRegistStatusService;
	}

	/**
	 * Returns the live shared map, which the sync thread reads and changes through this getter.
	 */
	public Map<String, ConnectorGroup> getConnectorGroupMap() {
		return connectorGroupMap;
	}

	/**
	 * Used by the sync thread to build new groups.
	 */
	public BeanFactory getBeanFactory() {
		return beanFactory;
	}

	public int getSynchonizeInterval() {
		return synchonizeInterval;
	}

	/**
	 * Has effect only before afterPropertiesSet hands the value to the thread.
	 */
	public void setSynchonizeInterval(int synchonizeInterval) {
		this.synchonizeInterval = synchonizeInterval;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Runs after Spring has injected the services and the bean factory. The thread's first
		// pass starts at once, without an initial sleep.
		synchonizedConnectorThread = new SynchonizedConnectorThread(this, synchonizeInterval);
		synchonizedConnectorThread.start();
	}

	/**
	 * The sync thread exits when the interrupt reaches its sleep call.
	 */
	@Override
	public void destroy() {
		// 停止同步线程
		synchonizedConnectorThread.interrupt();
	}



}
