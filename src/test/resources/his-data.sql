-- Sample data for the host example and the tests: hospital H001, card K001, visit M001 with a
-- drug prescription CF001, an examination JC001 and a department charge KJ001, all unbilled.

-- Hospital, its settings (app cashier app01; drug orders valid 3 days, exams 7) and templates
INSERT INTO 医疗机构表 (CHOSCODE, CHOSNAME, 智业机构编码, LICENCE) VALUES ('H001', '示例县人民医院', 'ZY001', 'LIC001');
INSERT INTO 医院参数综合设置 (CHOSCODE, 医生扣费模式, 医保报销类型, ISMZJSMZH, 门诊综合发药有效天数, 门诊辅助检查有效天数, APPJSSFY)
  VALUES ('H001', '0', '1', '0', 3, 7, 'app01');
INSERT INTO 打印模板表 (ID, MBLX, MODEL_PATH, PAPER_TYPE, PRINT_DIRECTION, PIC_PATH, IS_ENABLE, IS_DEFAULT) VALUES
  ('js0', 'jsms', '/report/jsms0.jasper', '1', '0', '/report/logo.png', '1', '1'),
  ('js1', 'jsms', '/report/jsms1.jasper', '1', '0', '/report/logo.png', '1', '0');
INSERT INTO 院内处方打印设置表 (CHOSCODE, MBID, PAPER_TYPE, PRINT_DIRECTION, IS_ENABLE) VALUES ('H001', 'js0', '2', '', '1');
INSERT INTO 字典表 (DICGRPID, DICID, DICDESC) VALUES ('8686', '1', 'A4'), ('8686', '2', 'A5');

-- Departments and users: doctor doc01 (identity on file), cashier sfy01, app cashier app01
INSERT INTO 科室表 (ID, CHOSCODE, 名称) VALUES ('KS01', 'H001', '内科'), ('KS02', 'H001', '收费处');
INSERT INTO 用户表 (USERACCOUNT, CHOSCODE, USERID, NAME, 所属科室, IDENTITY_ID, IS_MEDIASTINUS) VALUES
  ('doc01', 'H001', 'U01', '李医生', 'KS01', '320100198001010011', '0'),
  ('sfy01', 'H001', 'U02', '王收费', 'KS02', '320100199002020022', '0'),
  ('app01', 'H001', 'U03', '自助收费', 'KS02', '', '0');

-- Card K001: 500.00 topped up, nothing spent yet
INSERT INTO 一卡通业务 (流水号, CHOSCODE, 卡编码, 卡类型, 卡状态, 病人类型, 病人姓名, 病人性别, 病人年龄, 健康档案标识符,
  充值总金额, 农合结算金额, 医保结算金额, 医保个人账户, 已花费金额)
  VALUES ('K001', 'H001', '3201000000000001', '1', '1', '1', '张三', '男', '45', 'JK001', 500, 0, 0, 0, 0);

-- Visit M001 with doctor doc01 and its diagnosis
INSERT INTO 门诊挂号登记表 (卡流水, 门诊号, CHOSCODE, 接诊医生, 就诊时间) VALUES ('K001', 'M001', 'H001', 'doc01', SYSDATE);
INSERT INTO 门诊医嘱疾病表 (CHOSCODE, 卡流水, 门诊号, ICD10, 疾病名称, 疾病类型) VALUES ('H001', 'K001', 'M001', 'J06.900', '急性上呼吸道感染', '0');

-- Dictionaries: fee categories, items, usage and frequency
INSERT INTO 费用类别表 (ID, CHOSCODE, 类别名称) VALUES ('F01', 'H001', '西药费'), ('F02', 'H001', '检查费'), ('F03', 'H001', '治疗费');
INSERT INTO 农合费用类别表 (农合编码, 农合名称) VALUES ('01', '西药费'), ('05', '检查费'), ('06', '治疗费'), ('99', '其他费');
INSERT INTO 药品项目字典 (编码, CHOSCODE, 农合编码, 农合名称, 医保编码, 医保名称, 费用类别, 计价单位, 剂型, 是否基本药品, 是否医保) VALUES
  ('Y001', 'H001', 'NH-Y001', '阿莫西林胶囊', 'YB-Y001', '阿莫西林胶囊', 'F01', '盒', '胶囊', '1', '1'),
  ('Y002', 'H001', 'NH-Y002', '布洛芬缓释胶囊', 'YB-Y002', '布洛芬缓释胶囊', 'F01', '盒', '胶囊', '1', '1'),
  ('J001', 'H001', 'NH-J001', '血常规', 'YB-J001', '血常规', 'F02', '次', '', '', '1'),
  ('Z001', 'H001', 'NH-Z001', '静脉注射', 'YB-Z001', '静脉注射', 'F03', '次', '', '', '1');
INSERT INTO 用药用法表 (RKEY, 名称) VALUES ('YF01', '口服');
INSERT INTO 用药频次表 (RKEY, 频次名称, 频次描述) VALUES ('PC01', 'tid', '每日三次');

-- Pharmacy YF01 (doc01 draws from it) and store YK01; Y001 in two batches (12.50 and 13.00), Y002 in one
INSERT INTO 药房表 (ID, CHOSCODE, 是否药库) VALUES ('YF01', 'H001', '0'), ('YK01', 'H001', '1');
INSERT INTO 医生药房设置表 (USERACCOUNT, CHOSCODE, YFID, 药房类型) VALUES ('doc01', 'H001', 'YF01', '1');
INSERT INTO 库存药品 (CHOSCODE, 药品编号, 库存流水, 仓库编号, 库存数量, 冻结数量, 库存成本, 零售单价) VALUES
  ('H001', 'Y001', '1', 'YF01', 1, 0, 10, 12.5),
  ('H001', 'Y001', '2', 'YF01', 10, 0, 10, 13),
  ('H001', 'Y001', '3', 'YK01', 100, 0, 10, 12.5),
  ('H001', 'Y002', '4', 'YF01', 5, 1, 6, 8);

-- Drug prescription CF001: Y001 1 box a day for 2 days, Y002 1 box
INSERT INTO 门诊医嘱西中成处方表 (处方号, CHOSCODE, 卡流水, 门诊号, 开单时间, 处方状态, 是否收费, 是否上报)
  VALUES ('CF001', 'H001', 'K001', 'M001', SYSDATE, '0', '0', '0');
INSERT INTO 门诊医嘱西中成处方明细表 (RKEY, 处方号, CHOSCODE, 编码, 名称, 规格, 数量, 单价, 金额, 天, 频次, 剂量, 用法, 处方医生, 是否执行, 发药状态, 是否收费) VALUES
  ('R001', 'CF001', 'H001', 'Y001', '阿莫西林胶囊', '0.25g*24粒', 1, 12.5, 12.5, 2, 'PC01', '0.5g', 'YF01', 'doc01', '0', '0', '0'),
  ('R002', 'CF001', 'H001', 'Y002', '布洛芬缓释胶囊', '0.3g*20粒', 1, 8, 8, 1, 'PC01', '0.3g', 'YF01', 'doc01', '0', '0', '0');

-- Examination JC001: one blood count
INSERT INTO 门诊医嘱辅助检查表 (处方号, CHOSCODE, 卡流水, 门诊号, 开单时间, 是否收费, 是否上报)
  VALUES ('JC001', 'H001', 'K001', 'M001', SYSDATE, '0', '0');
INSERT INTO 门诊医嘱辅助检查明细表 (RKEY, 处方号, CHOSCODE, 编码, 名称, 数量, 单价, 金额, 处方医生, 检查科室, 检查状态, IS_DISCOUNTS, 是否收费)
  VALUES ('R101', 'JC001', 'H001', 'J001', '血常规', 1, 20, 20, 'doc01', 'KS03', '0', '0', '0');

-- Department charge KJ001: one injection
INSERT INTO 门诊医嘱科室记账表 (RKEY, 处方号, CHOSCODE, 卡流水, 门诊号, 登记时间, 项目代码, 项目名称, 数量, 单价, 金额, 处方医生, 是否收费, 是否上报)
  VALUES ('R201', 'KJ001', 'H001', 'K001', 'M001', SYSDATE, 'Z001', '静脉注射', 1, 5, 5, 'doc01', '0', '0');
