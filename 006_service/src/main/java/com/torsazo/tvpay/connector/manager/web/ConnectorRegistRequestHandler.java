/*
 * Reads form parameters, asks ConnectorManageService to add or delete a connector, and writes a
 * one-word plain-text answer.
 */
package com.torsazo.tvpay.connector.manager.web;

import com.torsazo.tvpay.connector.manager.web.service.ConnectorEntity;
import com.torsazo.tvpay.connector.manager.web.service.ConnectorManageService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestHandler;

/**
 * 连接器注册入口 /connectorRegist：method=regist 注册，应答 OK|连接器ID 或 FAILED；
 * method=unRegist 按connectorId注销，应答 OK
 */
public class ConnectorRegistRequestHandler implements HttpRequestHandler {

	private ConnectorManageService connectorManageService;

	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Any other or missing method, and an add whose id is not positive, answer FAILED.
		String answer = "FAILED";
		if ("regist".equals(request.getParameter("method"))) {
			// The id stays null for the service to assign, and the port is passed on as text.
			ConnectorEntity ce = new ConnectorEntity(null, request.getParameter("connectorName"), request.getParameter("connectorHost"),
					request.getParameter("connectorPort"), request.getParameter("serviceName"), request.getParameter("serviceList"));
			ce.setBankCode(request.getParameter("bankCode"));
			ce.setBankName(request.getParameter("bankName"));
			long id = connectorManageService.addConnector(ce);
			if (id > 0) {
				answer = "OK|" + id;
			}
		} else if ("unRegist".equals(request.getParameter("method"))) {
			// The outcome of the delete is not examined, so OK follows any call that returns
			// without an exception.
			connectorManageService.deleteConnector(request.getParameter("connectorId"));
			answer = "OK";
		}
		// The charset must be set before getWriter for UTF-8 to apply to the answer.
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write(answer);
	}

	public void setConnectorManageService(ConnectorManageService connectorManageService) {
		this.connectorManageService = connectorManageService;
	}
}
