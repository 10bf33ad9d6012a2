/*
 * Pulls the policy region list, and per-region average social wage and minimum wage standards,
 * from a remote policy API and stores them through service classes. Both public entry points first
 * call buildApiClient, which either returns error messages or a client paired with a shared
 * context; the context collects API error messages that callers read whenever a client call
 * returns null. The wage sync resolves the requested administrative divisions to enabled policy
 * regions and preloads existing wage records grouped by division and year. It then visits each
 * distinct region once: it fetches the detail, trims it by year strategy and sync range, and hands
 * it to WageSyncService. Every failure adds one to the fail count and its messages to a single
 * result object.
 */
package kd.swc.hsbs.business.policy;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbs.business.policy.dto.PolicyAreaDTO;
import kd.swc.hsbs.business.policy.dto.PolicyDetailDTO;
import kd.swc.hsbs.business.policy.dto.SalaryAvgDTO;
import kd.swc.hsbs.business.policy.dto.SalaryMinDTO;
import kd.swc.hsbs.business.policy.service.PolicyRegionSyncService;
import kd.swc.hsbs.business.policy.service.SheBaoTongApiContext;
import kd.swc.hsbs.business.policy.service.ShebaotongApiClient;
import kd.swc.hsbs.business.policy.service.WageSyncService;
import kd.swc.hsbs.common.constants.PolicyDataConstants;
import kd.swc.hsbs.common.vo.ExistingWageDataVo;
import kd.swc.hsbs.common.vo.PolicyRegionVo;
import kd.swc.hsbs.common.vo.SyncPolicyWageDataResult;
import kd.swc.hsbs.common.vo.SyncPolicyWageDataVo;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 政策数据同步辅助类，提供政策地区同步和工资数据同步的辅助方法
 *
 */
public class PolicyDataSyncHelper implements PolicyDataConstants {

  /**
   * Fallback base address, used only when the parameter map yields no "baseurl" value.
   */
  private static final String BASE_URL_PROD = "https://gw.hrwork.com/shebaotong-openapi/v5";

  // ======================== 同步政策地区数据 ========================

  /**
   * 同步政策地区数据（从社保通拉取全量地区数据并保存到薪酬福利政策地区）
   *
   * @return 同步结果消息
   */
  public static List<String> syncPolicyRegionData() {
    // Configuration problems stop the sync before any remote call, and the error list itself
    // becomes the returned message list.
    ApiClientResult clientResult = buildApiClient();
    if (clientResult.hasError()) {
      return clientResult.errors;
    }
    ShebaotongApiClient apiClient = clientResult.client;
    SheBaoTongApiContext context = clientResult.context;

    // A null list means the API call failed; the client records the details in the shared context,
    // so those messages are returned instead.
    List<PolicyAreaDTO> allAreas = apiClient.getAllAreas();
    if (allAreas == null) {
      return context.getErrorMsg();
    }

    // 2. 调用服务层批量处理保存
    PolicyRegionSyncService syncService = new PolicyRegionSyncService();
    PolicyRegionSyncService.SyncResult sync = syncService.sync(allAreas);
    // 3. 返回同步结果消息
    int totalInput = allAreas.size();
    int totalSuccess = sync.getSavedCount() + sync.getUpdatedCount();
    int totalSkip = sync.getSkippedCount();
    // The fail count is derived, not reported: inputs that were neither saved, updated nor
    // skipped. Example: 100 areas with 60 saved, 30 updated and 5 skipped gives 5 failed, which
    // selects the longer summary below.
    int totalFail = totalInput - totalSuccess - totalSkip;
    List<String> messageList =
        sync.getMessageList() == null ? new ArrayList<>(10) : sync.getMessageList();
    if (totalFail > 0) {
      messageList.add(
          ResManager.loadKDString(
              "政策地区同步完成，新增 {0} 条，更新 {1} 条，失败 {2} 条。",
              "PolicyDataSyncHelper_4",
              "swc-hsbs-business",
              sync.getSavedCount(),
              sync.getUpdatedCount(),
              totalFail));
      return messageList;
    }
    messageList.add(
        ResManager.loadKDString(
            "政策地区同步完成，新增 {0} 条，更新 {1} 条。",
            "PolicyDataSyncHelper_5",
            "swc-hsbs-business",
            sync.getSavedCount(),
            sync.getUpdatedCount()));
    return messageList;
  }

  // ======================== 同步工资数据（核心流程） ========================

  /**
   * 同步工资数据（核心流程：遍历地区调用社保通API保存数据）
   *
   * @param vo 同步参数VO
   * @return 同步结果
   */
  public static SyncPolicyWageDataResult syncWageData(SyncPolicyWageDataVo vo) {
    // The result is built from the request, so an empty division list returns it untouched, with
    // no API call and no counts.
    SyncPolicyWageDataResult result = new SyncPolicyWageDataResult(vo);
    List<Long> specifiedDivIds = vo.getSpecifiedDivIds();

    if (specifiedDivIds == null || specifiedDivIds.isEmpty()) {
      return result;
    }

    // Used to mark every requested division as failed when setup fails as a whole.
    int total = specifiedDivIds.size();
    // 1. 初始化API客户端
    ApiClientResult clientResult = buildApiClient();
    if (clientResult.hasError()) {
      result.addAllDetailMsg(clientResult.errors);
      result.setFail(total);
      return result;
    }
    ShebaotongApiClient apiClient = clientResult.client;
    SheBaoTongApiContext context = clientResult.context;

    // 2. 校验地区
    Map<Long, PolicyRegionVo> divAreaMap = findAreasByDivisionIds(specifiedDivIds);
    // Divisions with no enabled region are simply absent from the map, so an empty map means none
    // of them matched.
    if (divAreaMap.isEmpty()) {
      result.addDetailMsg(
          ResManager.loadKDString(
              "未找到匹配的政策地区，请检查行政区划配置。",
              "PolicyDataSyncHelper_3",
              "swc-hsbs-business"));
      result.setFail(total);
      return result;
    }

    // 查询行政区划（一次性查出，后续复用）
    Map<Long, DynamicObject> adminDivIdMap = queryAdminDivByIds(specifiedDivIds);

    String noMatchPolicyRegionMsg =
        ResManager.loadKDString(
            "行政区划“%1$s”，未找到匹配的政策地区，请检查行政区划配置。",
            "PolicyDataSyncHelper_6",
            "swc-hsbs-business");
    // Each unmatched division counts as one failure, while matched ones go on to the sync loop.
    // Example: ids 10, 20 and 30 with only 10 mapped give two messages and a fail count of 2.
    for (Long specifiedDivId : specifiedDivIds) {
      if (divAreaMap.get(specifiedDivId) == null) {
        DynamicObject adminDivDy = adminDivIdMap.get(specifiedDivId);
        String adminDivName =
            adminDivDy != null ? adminDivDy.getString("name") : String.valueOf(specifiedDivId);
        result.addDetailMsg(String.format(Locale.ROOT, noMatchPolicyRegionMsg, adminDivName));
        result.addFail(1);
      }
    }

    // 3. 同步策略及指定年度
    String syncStrategy = vo.getSyncStrategy();
    // A null flag is treated as false.
    boolean isCoverHandwork = Boolean.TRUE.equals(vo.getCoverHandwork());
    // The year string exists only for strategy "1" with a year set; in every other case it is
    // null, which applyYearFilter treats as keep-latest unless the strategy is "2".
    String specifiedYearStr =
        "1".equals(syncStrategy) && vo.getPolicyYear() != null
            ? new SimpleDateFormat("yyyy").format(vo.getPolicyYear())
            : null;
    // 数据同步范围
    String syncRange = vo.getSyncRange();
    // 批量查询已存在的工资数据
    ExistingWageDataVo existingWageData =
        queryAvgOrMinWage(specifiedDivIds, syncRange, syncStrategy, vo.getPolicyYear());

    // 4. 遍历同步
    doSyncPolicyData(
        divAreaMap,
        adminDivIdMap,
        context,
        isCoverHandwork,
        existingWageData,
        syncRange,
        apiClient,
        result,
        syncStrategy,
        specifiedYearStr);

    return result;
  }

  private static void doSyncPolicyData(
      Map<Long, PolicyRegionVo> divAreaMap,
      Map<Long, DynamicObject> adminDivIdMap,
      SheBaoTongApiContext context,
      boolean isCoverHandwork,
      ExistingWageDataVo existingWageData,
      String syncRange,
      ShebaotongApiClient apiClient,
      SyncPolicyWageDataResult result,
      String syncStrategy,
      String specifiedYearStr) {
    // 4. 遍历同步
    Set<String> syncedNumbers = new HashSet<>(16);
    WageSyncService wageSyncService = new WageSyncService();

    // Metadata is looked up once outside the loop and shared by every parameter object.
    MainEntityType avgWageType = EntityMetadataCache.getDataEntityType("hsbs_avgsocialwage");
    MainEntityType minWageType = EntityMetadataCache.getDataEntityType("hsbs_minwagestd");
    MainEntityType adminDivType = EntityMetadataCache.getDataEntityType("bd_admindivision");
    MainEntityType currencyType = EntityMetadataCache.getDataEntityType("bd_currency");
    MainEntityType policyRegionType =
        EntityMetadataCache.getDataEntityType("hsbs_policyregion");

    for (Map.Entry<Long, PolicyRegionVo> mapEntry : divAreaMap.entrySet()) {
      PolicyRegionVo regionVo = mapEntry.getValue();
      Long divId = mapEntry.getKey();
      DynamicObject adminDivDy = adminDivIdMap.get(divId);
      // 用地区去重，同一地区只同步一次
      if (syncedNumbers.add(regionVo.getNumber()) && adminDivDy != null) {
        // 设置当前行政区划到API上下文中
        context.setAdminDivDy(adminDivDy);
        WageSyncService.WageSyncParam param =
            new WageSyncService.WageSyncParam(
                avgWageType,
                minWageType,
                adminDivType,
                currencyType,
                policyRegionType);
        param.setAdminDivDy(adminDivDy);
        param.setNumber(regionVo.getNumber());
        param.setCoverHandwork(isCoverHandwork);
        param.setPolicyRegionId(regionVo.getId());
        // The existing records passed in belong only to this loop's division id, not to the other
        // divisions listed on the region.
        param.setExistingAvgWages(existingWageData.getAvgWageByDivId(divId));
        param.setExistingMinWages(existingWageData.getMinWageByDivId(divId));
        // 设置数据同步范围
        param.setSyncRange(syncRange);
        // A null detail means the API call failed. The context's messages are copied and counted
        // as one failure, then cleared so they are not reported again with the next region.
        PolicyDetailDTO detail = apiClient.getAreaDetail(param.getNumber());
        if (detail == null) {
          result.addAllDetailMsg(context.getErrorMsg());
          result.addFail(1);
          context.getErrorMsg().clear();
          continue;
        }

        // 在同步处理前，根据同步策略过滤社保通返回的政策数据
        applyYearFilter(detail, syncStrategy, specifiedYearStr);

        // 根据数据同步范围，裁剪detail中不需要同步的政策数据
        // 如果用户只选了"最低工资"，则avgList没必要传递
        // 如果用户只选了"社平工资"，则minList没必要传递
        applySyncRange(detail, syncRange);

        WageSyncService.WageSyncResult syncResult =
            wageSyncService.syncAreaWages(
                param, detail);

        // A region adds one failure however many errors it reports. A null or empty error list is
        // treated as success, and nothing is counted for it here.
        if (syncResult.getErrorMessages() != null && !syncResult.getErrorMessages().isEmpty()) {
          result.addAllDetailMsg(syncResult.getErrorMessages());
          result.addFail(1);
        }
      }
    }
  }

  /**
   * Maps division id to its record. The merge function keeps the later row on a duplicate id
   * instead of letting toMap throw IllegalStateException.
   */
  private static Map<Long, DynamicObject> queryAdminDivByIds(List<Long> specifiedDivIds) {
    SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_admindivision");
    DynamicObject[] dyObjs =
        helper.queryOriginalArray("id, number, name", new QFilter("id", "in", specifiedDivIds).toArray());
    return Arrays.stream(dyObjs)
        .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj, (first, second) -> second));
  }

  /**
   * 批量查询已存在的工资数据（避免循环内逐条查库），按行政区划+年度分组存储
   *
   * @param specifiedDivIds 行政区划ID列表
   * @param syncRange 同步范围：0=均导入, 1=仅导入社平工资, 2=仅导入最低工资标准
   * @return 已存在的工资数据容器
   */
  private static ExistingWageDataVo queryAvgOrMinWage(
      List<Long> specifiedDivIds, String syncRange, String syncStrategy, Date policyYear) {
    ExistingWageDataVo result = new ExistingWageDataVo();

    if (specifiedDivIds == null || specifiedDivIds.isEmpty()) {
      return result;
    }

    QFilter divIdFilter = new QFilter("admindivision_id", "in", specifiedDivIds);

    // 构建政策年度过滤器（仅当指定年度时）
    QFilter yearFilter = null;
    // The year filter takes the whole year of the Date supplied, as grouping later keys records
    // by their yyyy string.
    if ("1".equals(syncStrategy) && policyYear != null) {
      Date yearStart = DateUtils.truncate(policyYear, Calendar.YEAR);
      yearFilter = new QFilter("policyyear", ">=", yearStart).and("policyyear", "<", DateUtils.addYears(yearStart, 1));
    }

    // Range codes: "0" loads both, "1" average only, "2" minimum only. Any other value loads
    // nothing and leaves both maps unset.
    boolean needAvg = "1".equals(syncRange) || "0".equals(syncRange);
    boolean needMin = "2".equals(syncRange) || "0".equals(syncRange);

    if (needAvg) {
      result.setAvgWageMap(batchLoadAvgWages(divIdFilter, yearFilter));
    }
    if (needMin) {
      result.setMinWageMap(batchLoadMinWages(divIdFilter, yearFilter));
    }

    return result;
  }

  /**
   * 批量加载社平工资数据
   */
  private static Map<Long, Map<String, DynamicObject>> batchLoadAvgWages(
      QFilter divIdFilter, QFilter yearFilter) {
    // Both loaders share the filters and the grouping; only the entity differs.
    QFilter[] filters = mergeFilters(divIdFilter, yearFilter);
    DynamicObject[] all =
        new SWCDataServiceHelper("hsbs_avgsocialwage").loadDynamicObjectArray(filters);
    return groupByDivIdAndYear(all);
  }

  /**
   * 批量加载最低工资标准数据
   */
  private static Map<Long, Map<String, DynamicObject>> batchLoadMinWages(
      QFilter divIdFilter, QFilter yearFilter) {
    QFilter[] filters = mergeFilters(divIdFilter, yearFilter);
    DynamicObject[] all =
        new SWCDataServiceHelper("hsbs_minwagestd").loadDynamicObjectArray(filters);
    return groupByDivIdAndYear(all);
  }


  /**
   * 根据行政区划ID列表批量查询已启用的政策地区（一次性查询所有数据）
   *
   * @param specifiedDivIds 行政区划ID列表
   * @return 行政区划ID -> 政策地区VO 的映射
   */
  public static Map<Long, PolicyRegionVo> findAreasByDivisionIds(List<Long> specifiedDivIds) {
    // 空校验
    if (specifiedDivIds == null || specifiedDivIds.isEmpty()) {
      // Returns a mutable empty map so callers can test isEmpty without a null check.
      return new HashMap<>(16);
    }
    // 拼接查询条件：批量匹配行政区划ID列表
    QFilter filter = new QFilter("admindivision.fbasedataid_id", "in", specifiedDivIds);
    // Matches regions whose multi-value admindivision field contains any requested id, limited to
    // those with enable "1".
    filter.and("enable", "=", "1");
    // 一次性查询所有匹配数据
    DynamicObject[] regions = BusinessDataServiceHelper.load(
      "hsbs_policyregion",
      "id,number,name,admindivision",
      new QFilter[]{filter});
    if (regions == null || regions.length == 0) {
      return new HashMap<>(16);
    }
    // 构建输入divId的HashSet，用于快速判断是否为查询目标
    Set<Long> divIdSet = new HashSet<>(specifiedDivIds);

    // 转换结果
    Map<Long, PolicyRegionVo> result = new LinkedHashMap<>(regions.length * 2);
    for (DynamicObject region : regions) {
      PolicyRegionVo vo = new PolicyRegionVo();
      vo.setId(region.getLong("id"));
      vo.setNumber(region.getString("number"));
      vo.setName(region.getString("name"));
      // 从地区数据中提取其关联的全部行政区划
      List<Long> allDivIds = new ArrayList<>();
      DynamicObjectCollection admindivCol = region.getDynamicObjectCollection("admindivision");
      if (admindivCol != null) {
        for (DynamicObject row : admindivCol) {
          long divId = row.getLong("fbasedataid_id");
          if (divId > 0) {
            allDivIds.add(divId);
            // 只将查询目标divId加入结果映射
            if (divIdSet.contains(divId)) {
              // One VO is shared by every requested division of the same region. If two regions
              // list the same division, the region loaded later overwrites the map entry.
              result.put(divId, vo);
            }
          }
        }
      }
      // Set after the loop, but the same object is already in the map, so every entry sees the
      // full division list.
      vo.setAdminDivisionList(allDivIds);
    }
    return result;
  }

  // ======================== 工具方法 ========================

  /**
   * 根据数据同步范围，裁剪detail中不需要同步的政策数据
   *
   * @param detail 原始的社保通详情数据
   * @param syncRange 同步范围：0=均导入, 1=仅社平工资, 2=仅最低工资
   */
  private static void applySyncRange(PolicyDetailDTO detail, String syncRange) {
    // "1" drops the minimum list and "2" drops the average list; any other value keeps both.
    if ("1".equals(syncRange)) {
      detail.setSalaryMinList(null);
    } else if ("2".equals(syncRange)) {
      detail.setSalaryAvgList(null);
    }
    // syncRange="0"：均导入，保留两类数据不做裁剪
  }

  private static void applyYearFilter(
      PolicyDetailDTO detail, String syncStrategy, String specifiedYearStr) {
    // Strategy "2" keeps everything, and "1" with a year keeps only that year. Anything else,
    // including "1" without a year, keeps only each list's latest year.
    if ("2".equals(syncStrategy)) {
      // 全部导入：不做过滤
      return;
    }
    if ("1".equals(syncStrategy) && specifiedYearStr != null) {
      // 指定年度：只保留指定年度的数据
      if (detail.getSalaryAvgList() != null) {
        List<SalaryAvgDTO> filtered = new ArrayList<>();
        for (SalaryAvgDTO dto : detail.getSalaryAvgList()) {
          // Exact string equality against the yyyy-formatted year, for example "2023".
          if (specifiedYearStr.equals(dto.getYear())) {
            filtered.add(dto);
          }
        }
        detail.setSalaryAvgList(filtered);
      }
      if (detail.getSalaryMinList() != null) {
        List<SalaryMinDTO> filtered = new ArrayList<>();
        for (SalaryMinDTO dto : detail.getSalaryMinList()) {
          if (specifiedYearStr.equals(dto.getYear())) {
            filtered.add(dto);
          }
        }
        detail.setSalaryMinList(filtered);
      }
    } else {
      // 每个政策只导入最新一年数据
      if (detail.getSalaryAvgList() != null) {
        detail.setSalaryAvgList(keepLatestYear(detail.getSalaryAvgList()));
      }
      if (detail.getSalaryMinList() != null) {
        detail.setSalaryMinList(keepLatestMinYear(detail.getSalaryMinList()));
      }
    }
  }

  /**
   * Finds the greatest year by string comparison, which orders four-digit years correctly ("2022"
   * before "2023"). Every entry with that year is kept and entries with a null year are dropped;
   * if no year is set at all, the list is returned unchanged.
   */
  private static List<SalaryAvgDTO> keepLatestYear(List<SalaryAvgDTO> list) {
    String maxYear = null;
    for (SalaryAvgDTO dto : list) {
      if (dto.getYear() != null && (maxYear == null || dto.getYear().compareTo(maxYear) > 0)) {
        maxYear = dto.getYear();
      }
    }
    if (maxYear == null) {
      return list;
    }
    List<SalaryAvgDTO> result = new ArrayList<>();
    for (SalaryAvgDTO dto : list) {
      if (maxYear.equals(dto.getYear())) {
        result.add(dto);
      }
    }
    return result;
  }

  /**
   * Same selection as keepLatestYear, applied to minimum wage entries.
   */
  private static List<SalaryMinDTO> keepLatestMinYear(List<SalaryMinDTO> list) {
    String maxYear = null;
    for (SalaryMinDTO dto : list) {
      if (dto.getYear() != null && (maxYear == null || dto.getYear().compareTo(maxYear) > 0)) {
        maxYear = dto.getYear();
      }
    }
    if (maxYear == null) {
      return list;
    }
    List<SalaryMinDTO> result = new ArrayList<>();
    for (SalaryMinDTO dto : list) {
      if (maxYear.equals(dto.getYear())) {
        result.add(dto);
      }
    }
    return result;
  }

  /**
   * 构建社保通API客户端(内部使用)
   *
   * @return API客户端构建结果，包含客户端(成功时)和错误信息(失败时)
   */
  private static ApiClientResult buildApiClient() {
    // Reads the "baseurl", "appid" and "secret" values from this salary parameter.
    Map<String, Object> salaryParamMap =
        SWCSalaryParameterServiceHelper.getSalaryParam("hsbs_policydataparam");
    if (salaryParamMap == null || salaryParamMap.isEmpty()) {
      return ApiClientResult.error(
          ResManager.loadKDString("请维护“参数配置-政策数据同步”中的配置信息。",
                  "PolicyDataSyncHelper_0",
                  "swc-hsbs-business"));
    }
    String baseUrl = MapUtils.getString(salaryParamMap, "baseurl", BASE_URL_PROD);
    String appId = MapUtils.getString(salaryParamMap, "appid", "");
    if (StringUtils.isEmpty(appId)) {
      return ApiClientResult.error(
          ResManager.loadKDString("请维护“参数配置-政策数据同步”中的“社保通开放平台AppId”。",
                  "PolicyDataSyncHelper_1",
                  "swc-hsbs-business"));
    }
    String secret = MapUtils.getString(salaryParamMap, "secret", "");
    if (StringUtils.isEmpty(secret)) {
      return ApiClientResult.error(
          ResManager.loadKDString("请维护“参数配置-政策数据同步”中的“社保通开放平台Secret”。",
                  "PolicyDataSyncHelper_2",
                  "swc-hsbs-business"));
    }
    // The stored secret is decoded before it reaches the client.
    secret = EncryptUtil.decode(secret);
    // Each client gets its own context, which callers read for error messages after failed calls.
    SheBaoTongApiContext context = new SheBaoTongApiContext();
    ShebaotongApiClient client = new ShebaotongApiClient(baseUrl, appId, secret, context);
    return ApiClientResult.success(client, context);
  }

  /**
   * 按行政区划ID+年度分组已有工资数据，方便快速查找
   */
  private static Map<Long, Map<String, DynamicObject>> groupByDivIdAndYear(DynamicObject[] all) {
    // A null array gives an empty map rather than null.
    Map<Long, Map<String, DynamicObject>> resultMap = new HashMap<>(all == null ? 4 : all.length);
    if (all == null) {
      return resultMap;
    }
    for (DynamicObject obj : all) {
      long adminDivId = obj.getLong("admindivision_id");
      Date yearDate = obj.getDate("policyyear");
      // Records without policyyear are left out, so they never count as existing. If two records
      // share a division and a year, the one loaded last wins.
      if (yearDate != null) {
        String yearStr = new SimpleDateFormat("yyyy").format(yearDate);
        resultMap
            .computeIfAbsent(adminDivId, k -> new HashMap<>(4))
            .put(yearStr, obj);
      }
    }
    return resultMap;
  }

  /**
   * 合并两个过滤器为数组，年度过滤器为空时只返回行政区划过滤器
   */
  private static QFilter[] mergeFilters(QFilter divIdFilter, QFilter yearFilter) {
    // A null year filter means records of all years are loaded.
    if (yearFilter != null) {
      return new QFilter[] {divIdFilter, yearFilter};
    }
    return new QFilter[] {divIdFilter};
  }

  /** 内部结果承载类：要么携带错误消息，要么携带成功构建的 client / context。 */
  private static final class ApiClientResult {

    /**
     * Null on success; hasError depends on that, and client and context are null whenever this is
     * set.
     */
    final List<String> errors;
    final ShebaotongApiClient client;
    final SheBaoTongApiContext context;

    private ApiClientResult(List<String> errors, ShebaotongApiClient client, SheBaoTongApiContext context) {
      this.errors = errors;
      this.client = client;
      this.context = context;
    }

    static ApiClientResult error(String msg) {
      // Wraps the message in a mutable list, which callers may return directly or copy into a
      // result.
      return new ApiClientResult(Lists.newArrayList(msg), null, null);
    }

    /**
     * Null errors mark success.
     */
    static ApiClientResult success(ShebaotongApiClient client, SheBaoTongApiContext context) {
      return new ApiClientResult(null, client, context);
    }

    boolean hasError() {
      return errors != null;
    }
  }
}
