/*
 * Creates and maintains the configuration rows that link a page to the salary file: a detail
 * display setting, a default parameter whitelist and, optionally, a related panel setting. It
 * reports the ids of any newly saved rows. genSalaryFileRelateSet first completes the caller's
 * parameter map by filling in the main property key and list form id. It then runs, in one
 * transaction, the display setting step followed by the whitelist step, which opens its own nested
 * transaction. Results come back as maps holding "success" plus either "data" or "message" instead
 * of thrown exceptions, and reOrderSalaryFileRelateSet separately rewrites index and visibility on
 * existing rows.
 */
package kd.swc.hsbs.business.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * @Description: file服务类
 */
public class FileServiceHelper {
    private static final Log LOG = LogFactory.getLog(FileServiceHelper.class);

    /**
     * Keys read from the caller's parameter map; the same strings are also used as field names
     * when the display setting row is filled.
     */
    private static final String PAGE_NUMBER ="pagenumber";

    private static final String MAIN_PROP_KEY ="mainpropkey";

    private static final String LIST_FORM_ID ="listformid";

    private static final String DATA_QUERY_TYPE ="dataquerytype";
    private static final String SHOW_TYPE ="showtype";

    private static final String SHOW_TYPE_LIST ="2";
    private static final String DATA_QUERY_TYPE_FILE ="1";
    private static final String DATA_QUERY_TYPE_EMPLOYEE ="2";

    private static final String DATA_QUERY_TYPE_PERSON ="3";

    private static final String ENTITY_TYPE ="entitytype";

    private static final String PAGE_EMBED_FLEX_KEY ="pageembedflexkey";

    private static final String PAGE_EMBED_FLEX_NAME ="pageembedflexname";

    public static Map<String, Object> genSalaryFileRelateSet(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();
        // Validation both signals an early result through the result map and writes defaults into
        // param, so it must run before the core step that reads mainpropkey and listformid.
        validateParamForGenSalaryFileRelateSet(param, result);
        if (result.containsKey("success")) {// 已有返回值，说明参数校验不通过
            return result;
        }
        // The outer transaction spans the display setting save and the nested whitelist step; an
        // exception from either marks it for rollback and is turned into success false with the
        // exception message.
        TXHandle txHandle = TX.requiresNew();
        try {
            Map<String, Object> data = genSalaryFileRelateSetCore(param);
            result.put("success", Boolean.TRUE);
            result.put("data", data);
        } catch (Exception ex) {
            txHandle.markRollback();
            LOG.error("SalaryFileServiceHelper...genSalaryFileRelateSet.error：", ex);
            result.put("success", Boolean.FALSE);
            result.put("message", ex.getMessage());
            return result;
        } finally {
            txHandle.close();
        }
        return result;
    }


    /**
     * 根据参数校验情况判断是否返回说明校验不通过
     *
     * @param param
     * @param result
     */
    private static void validateParamForGenSalaryFileRelateSet(Map<String, Object> param, Map<String, Object> result) {
        // A missing page number means nothing to do: result gets success true and an empty data
        // map, and the caller detects this early exit through the presence of the success key.
        String pageNumber = MapUtils.getString(param, PAGE_NUMBER);
        if (StringUtils.isEmpty(pageNumber)) {
            result.put("success", true);
            result.put("data", new HashMap<>(0));
            return;
        }
        String bizEntity = MapUtils.getString(param, ENTITY_TYPE);
        String mainPropKey = MapUtils.getString(param, MAIN_PROP_KEY);
        // With no main property key given, it is derived from the page's entity metadata: the
        // first basedata property whose referenced type name equals the entitytype parameter is
        // written back into param; if none matches, the key stays absent.
        if (StringUtils.isEmpty(mainPropKey)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(pageNumber);
            DataEntityPropertyCollection properties = entityType.getProperties();
            Iterator<IDataEntityProperty> iterator = properties.iterator();
            while (iterator.hasNext()) {
                IDataEntityProperty property = iterator.next();
                if (property instanceof BasedataProp) {
                    if (((BasedataProp) property).getComplexType().getName().equals(bizEntity)) {
                        param.put(MAIN_PROP_KEY, property.getName());
                        break;
                    }
                }

            }
        }

        // Show type "2" with no list form id defaults the list form to hsbp_filemultidata_list;
        // any other show type leaves it unset.
        String listFormId = MapUtils.getString(param, LIST_FORM_ID);
        if (StringUtils.isEmpty(listFormId)) {
            String showType = MapUtils.getString(param, SHOW_TYPE);
            if (SHOW_TYPE_LIST.equals(showType)) {
                param.put(LIST_FORM_ID, "hsbp_filemultidata_list");
            }
        }
    }

    /**
     * Each step adds its entity name with the ids of rows it newly created to presetDataMap; a
     * step that finds an existing row adds nothing.
     */
    private static Map<String, Object> genSalaryFileRelateSetCore(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> presetDataMap = new HashMap<>();
        // 显示设置
        dealSalaryFileRelateSet(param, presetDataMap);
        // 档案信息相关预制数据
        genFileRelatePreData(param, presetDataMap);

        result.put("presetDataMap", presetDataMap);
        return result;
    }

    /**
     * 档案信息相关预制数据生成
     * @param param
     * @param presetDataMap
     */
    private static void genFileRelatePreData(Map<String, Object> param, Map<String, Object> presetDataMap) {
        // The whitelist step runs in its own new transaction that commits on success; a failure
        // marks it for rollback and is rethrown, so the outer transaction in
        // genSalaryFileRelateSet rolls back as well.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 参数配置与白名单均不存在时，生成默认的参数白名单
            genHRParameterConfig(param, presetDataMap);
            txHandle.commit();
        } catch (Exception ex) {
            txHandle.markRollback();
            throw ex;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 生成关联面板设置
     *
     * @param setDy
     * @param presetDataMap
     */
    public static void genRelatePanelSet(DynamicObject setDy, Map<String, Object> presetDataMap) {
        // Creates a related panel row for a display setting row only when no panel row exists for
        // its page number and the page's entity exposes datastatus; setDy must carry pagenumber,
        // pageembedflexname, mainpropkey, index and entitytype.relatepageinfo.id.
        SWCDataServiceHelper relateHelper = new SWCDataServiceHelper("hsbs_relatepanelset");
        QFilter panelFilter = new QFilter("pageinfo", "=", setDy.get("pagenumber"));
        boolean panelIsExists = relateHelper.isExists(panelFilter.toArray());
        if (panelIsExists) {
            return;
        }

        // Only a property named exactly datastatus in the comma-separated list qualifies.
        String props = SWCEntityServiceHelper.getSelectProperties(setDy.getString("pagenumber"));
        if (Arrays.asList(props.split(",")).contains("datastatus")) {
            DynamicObject panelDy = relateHelper.generateEmptyDynamicObject();
            panelDy.set("number", setDy.get("pagenumber"));
            // The name is the display setting's embed flex name inserted into a localized
            // template.
            panelDy.set("name", ResManager.loadKDString("{0}历史", "FileServiceHelper_0", "swc-hsbs-business", setDy.get("pageembedflexname")));
            panelDy.set("pageinfo", setDy.get("pagenumber"));
            panelDy.set("url", "hsas_salaryfileside");
            panelDy.set("pagetype", "3");
            panelDy.set("mainpropname", setDy.get("mainpropkey"));
            panelDy.set("status", "C");
            panelDy.set("enable", "1");
            // Entity type id starts at 1010 and becomes 1020 when the related page id contains
            // hcdm, so a related page id of hcdm_x yields 1020.
            long entityTypeId = 1010;
            String relatepageinfoId = setDy.getString("entitytype.relatepageinfo.id");
            if (relatepageinfoId != null && relatepageinfoId.contains("hcdm")) {
                entityTypeId = 1020;
            }
            panelDy.set("entitytype", entityTypeId);
            panelDy.set("index", setDy.getInt("index"));
            panelDy.set("creator", RequestContext.get().getCurrUserId());

            relateHelper.saveOne(panelDy);
            // Only the newly saved row's id is reported under this entity's name; when a panel row
            // already exists, presetDataMap is left untouched.
            List<Long> setIds = new ArrayList<>(10);
            setIds.add(panelDy.getLong("id"));
            presetDataMap.put(relateHelper.getEntityName(), setIds);
        }
    }

    /**
     * 生成参数配置白名单
     *
     * @param param
     * @param presetDataMap
     */
    private static void genHRParameterConfig(Map<String, Object> param, Map<String, Object> presetDataMap) {
        // An existing parameter config for the page or an existing whitelist entry stops
        // generation, so repeating the call does not add a second whitelist row.
        String pageNumber = MapUtils.getString(param, PAGE_NUMBER);

        SWCDataServiceHelper paramHelper = new SWCDataServiceHelper("hbss_parameterconfig");
        SWCDataServiceHelper whiteHelper = new SWCDataServiceHelper("hbss_paramwhitelist");
        SWCDataServiceHelper appHelper = new SWCDataServiceHelper("bos_devportal_bizapp");
        QFilter paramFilter = new QFilter("basedatafield", "=", pageNumber);
        QFilter whiteFilter = new QFilter("basedata", "=", pageNumber);

        boolean paramisExists = paramHelper.isExists(paramFilter.toArray());
        boolean whiteisExists = whiteHelper.isExists(whiteFilter.toArray());
        if (paramisExists || whiteisExists) {
            return;
        }

        DynamicObject whiteDy = whiteHelper.generateEmptyDynamicObject();
        whiteDy.set("basedata", pageNumber);
        // The whitelist's app is found by taking the app id from the page's entity metadata and
        // matching it against the bizapp number field.
        String bizAppId = EntityMetadataCache.getDataEntityType(pageNumber).getAppId();
        QFilter qFilter = new QFilter("number", "=", bizAppId);
        DynamicObject bizAppDy = appHelper.queryOne("id,number,bizcloud.id", qFilter.toArray());
        whiteDy.set("app", bizAppDy);
        // Pages whose number starts with hcdm reference hcdm_adjfileinfo; all others reference
        // hsas_salaryfile.
        String mainEntityId = "hsas_salaryfile";
        if (pageNumber.startsWith("hcdm")) {
            mainEntityId = "hcdm_adjfileinfo";
        }
        whiteDy.set("refbasedata", mainEntityId);

        // Three entries, audit, enable and log, are preset with modification disabled and a
        // single-space default value.
        DynamicObjectCollection entrys = whiteHelper.generateEmptyEntryCollection(whiteDy, "entryentity");
        DynamicObject entry1 = entrys.addNew();
        entry1.set("paramtype", "audit");
        entry1.set("modifyenable", "0");
        entry1.set("defval", " ");
        DynamicObject entry2 = entrys.addNew();
        entry2.set("paramtype", "enable");
        entry2.set("modifyenable", "0");
        entry2.set("defval", " ");
        DynamicObject entry3 = entrys.addNew();
        entry3.set("paramtype", "log");
        entry3.set("modifyenable", "0");
        entry3.set("defval", " ");
        whiteHelper.saveOne(whiteDy);

        List<Long> setIds = new ArrayList<>(10);
        setIds.add(whiteDy.getLong("id"));
        presetDataMap.put(whiteHelper.getEntityName(), setIds);
    }

    /**
     * 薪酬档案与单据和列表头的关联设置
     *
     * @param param
     * @return
     */
    private static DynamicObject dealSalaryFileRelateSet(Map<String, Object> param, Map<String, Object> presetDataMap) {
        String pageNumber = MapUtils.getString(param, PAGE_NUMBER);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_filedetaildisplayset");

        // The display setting is looked up by page number with all of its selectable properties;
        // only when none exists is a new row built, saved and its id reported.
        DynamicObject setDy = serviceHelper.queryOne(SWCEntityServiceHelper.getSelectProperties(serviceHelper.getEntityName()), new QFilter[]{new QFilter("pagenumber", "=", pageNumber)});
        if (setDy == null) { // 没有显示设置时新建
            setDy = serviceHelper.generateEmptyDynamicObject();
            setDy.set(PAGE_NUMBER, pageNumber);
            String showType = MapUtils.getString(param, SHOW_TYPE);
            setDy.set(SHOW_TYPE, showType);
            // 业务对象关联中的主表字段标识
            String mainPropKey = MapUtils.getString(param, MAIN_PROP_KEY);
            if (!StringUtils.isEmpty(mainPropKey)) {
                setDy.set(MAIN_PROP_KEY, mainPropKey);
            }

            String listFormId = MapUtils.getString(param, LIST_FORM_ID);
            if (!StringUtils.isEmpty(listFormId)) {
                setDy.set(LIST_FORM_ID, listFormId);
            }

            String dataQueryType = MapUtils.getString(param, DATA_QUERY_TYPE);
            if (StringUtils.isEmpty(dataQueryType)) {
                // Without an explicit data query type the show type value is copied in, so show
                // type "2" gives data query type "2".
                setDy.set(DATA_QUERY_TYPE, showType);
            } else {
                setDy.set(DATA_QUERY_TYPE, dataQueryType);
            }

            // The entity type is matched by the number of its related page against the entitytype
            // parameter; when nothing matches, entitytype and index are both left unset.
            DynamicObject entityTypeObj = new SWCDataServiceHelper("hsbs_entitytype").queryOne(
                    "id,relatepageinfo",
                    new QFilter("relatepageinfo.number", "=", MapUtils.getString(param, ENTITY_TYPE)).toArray());
            if (entityTypeObj != null) {
                setDy.set(ENTITY_TYPE, entityTypeObj);
                Long entityTypeId = entityTypeObj.getLong("id");
                // The new row goes after the highest index already used within the same entity
                // type: an existing maximum of 1030 gives 1040, and no existing row gives 1000.
                DynamicObject setLastDy = serviceHelper.queryOne("index", new QFilter("entitytype.id", "=", entityTypeId).toArray(), "index desc");
                if (setLastDy == null) {
                    setDy.set("index", 1000);
                } else {
                    setDy.set("index", setLastDy.getInt("index") + 10);
                }
            }

            setDy.set("creator", RequestContext.get().getCurrUserId());

            // 业务对象自定义字段嵌入
            String pageEmbedFlexKey = MapUtils.getString(param, PAGE_EMBED_FLEX_KEY);
            if (StringUtils.isEmpty(pageEmbedFlexKey)) {
                // The default flex key is the page number with underscores removed plus flex, so
                // hsas_bonus becomes hsasbonusflex.
                setDy.set(PAGE_EMBED_FLEX_KEY, String.valueOf(pageNumber).replace("_", "") + "flex");
            } else {
                setDy.set(PAGE_EMBED_FLEX_KEY, pageEmbedFlexKey);
            }

            String pageEmbedFlexName = MapUtils.getString(param, PAGE_EMBED_FLEX_NAME);
            // Without a given name, the entity object's name is used, falling back to the page
            // number itself when no entity object has that number.
            if (StringUtils.isEmpty(pageEmbedFlexName)) {
                SWCDataServiceHelper entityHelper = new SWCDataServiceHelper("bos_entityobject");
                DynamicObject entityDy = entityHelper.queryOne("name", new QFilter[]{new QFilter("number", "=", pageNumber)});

                if (entityDy != null) {
                    setDy.set(PAGE_EMBED_FLEX_NAME, entityDy.getString("name"));
                } else {
                    setDy.set(PAGE_EMBED_FLEX_NAME, pageNumber);
                }
            } else {
                setDy.set(PAGE_EMBED_FLEX_NAME, pageEmbedFlexName);
            }

            setDy.set("enable", "1");
            setDy.set("isselfembedpage", "0");
            setDy.set("creator",RequestContext.get().getCurrUserId());

            serviceHelper.saveOne(setDy);
            List<Long> setIds = new ArrayList<>(10);
            setIds.add(setDy.getLong("id"));
            presetDataMap.put(serviceHelper.getEntityName(), setIds);
        } else {
            // For an existing row only a supplied embed flex name is applied and saved, and the
            // row's id is not added to presetDataMap.
            String pageEmbedFlexName = MapUtils.getString(param, PAGE_EMBED_FLEX_NAME);
            if (!StringUtils.isEmpty(pageEmbedFlexName)) {
                setDy.set(PAGE_EMBED_FLEX_NAME, pageEmbedFlexName);
                serviceHelper.saveOne(setDy);
            }
        }
        return setDy;
    }


    public static Map<String, Object> reOrderSalaryFileRelateSet(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();
        // The target entity comes from configEntityKey, otherwise from configType, where
        // relatepanelset selects hsbs_relatepanelset and any other value selects
        // hsbs_filedetaildisplayset.
        String entityKey = MapUtils.getString(param, "configEntityKey");
        if (StringUtils.isEmpty(entityKey)) {
            String configType = MapUtils.getString(param, "configType");
            if ("relatepanelset".equals(configType)) {
                entityKey = "hsbs_relatepanelset";
            } else {
                entityKey = "hsbs_filedetaildisplayset";
            }
        }
        boolean isFileDetail = "hsbs_filedetaildisplayset".equals(entityKey);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityKey);
        // data maps row id to an item holding index and ishide; only rows actually found for those
        // ids are updated, saved and reported back.
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) param.get("data");
        DynamicObject[] query = serviceHelper.query("id, index, ishide, enable", new QFilter("id", "in", data.keySet()).toArray());
        for (DynamicObject object : query) {
            long id = object.getLong("id");
            Map<String, Object> item = data.get(id);
            // The stored index is the given position times ten, with a missing index counted as 1:
            // position 3 becomes 30 and a missing one becomes 10.
            int index = MapUtils.getIntValue(item, "index", 1);
            object.set("index", index * 10);
            boolean isHide = MapUtils.getBooleanValue(item, "ishide", false);
            // Display settings keep hiding in ishide, while panel settings express it through
            // enable, so ishide true becomes enable "0" and false becomes "1".
            if (isFileDetail) {
                object.set("ishide", isHide);
            } else {
                object.set("enable", isHide ? "0" : "1");
            }
        }
        // Only the save runs inside the new transaction; the query and field updates above happen
        // before it, and a failed save returns success false with the exception message.
        TXHandle txHandle = TX.requiresNew();
        try {
            serviceHelper.save(query);
            Map<String, List<Long>> resData = new HashMap<>(2);
            resData.put(entityKey, Arrays.stream(query).map(ele -> ele.getLong("id")).collect(Collectors.toList()));
            result.put("success", Boolean.TRUE);
            result.put("data", resData);
        } catch (Exception ex) {
            txHandle.markRollback();
            LOG.error("SalaryFileServiceHelper...reOrderSalaryFileRelateSet.error：", ex);
            result.put("success", Boolean.FALSE);
            result.put("message", ex.getMessage());
            return result;
        } finally {
            txHandle.close();
        }
        return result;
    }

}
