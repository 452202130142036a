// Example client of the connector manager: lists the connector groups, adds bank 001 and sends an
// echo request to the bank connector through process.
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import com.torsazo.tvpay.connector.manager.web.service.ConnectorManageService;
var factory = new HttpInvokerProxyFactoryBean();
factory.setServiceUrl("http://127.0.0.1:8180/connectormanager/ConnectorManageService");
factory.setServiceInterface(ConnectorManageService.class);
factory.afterPropertiesSet();
var manager = (ConnectorManageService) factory.getObject();
System.out.println(manager.listConnectorNames());
manager.addBank("001", "Test Bank", "");
System.out.println(manager.process(new java.util.HashMap<>(java.util.Map.of("connectorName", "bankconnector-001", "BANK_CODE", "001", "METHOD", "echo", "NAME", "Ann"))));
/exit
